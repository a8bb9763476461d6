/*
 * Script-facing copy of a credential operation result; ok and found default to false, while value
 * and code must always be given.
 */
package uts.sdk.modules.helloAppSecureCredentials

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class SecureItemResult (
  ok: Boolean = false,
  found: Boolean = false,
  value: String,
  code: String
) : UTSObject() {
	@JsonNotNull
	open var ok: Boolean = ok
	@JsonNotNull
	open var found: Boolean = found
	@JsonNotNull
	open var value: String = value
	@JsonNotNull
	open var code: String = code
}
