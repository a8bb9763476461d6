/*
 * Asks for a batch read of a source for an account; expected generation, reuse keys text and the
 * debug-directory flag are optional and default to null.
 */
package uts.sdk.modules.helloMainDataVersionPointer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MainDataVersionBatchReadRequest(

	@JsonNotNull
	open var accountToken: String,

	@JsonNotNull
	open var accountId: String,

	@JsonNotNull
	open var source: String,

	open var debugDirectory: Boolean? = null,

	open var expectedGeneration: String? = null,

	open var reuseKeysText: String? = null,
) : UTSObject() {

}
