/*
 * Carries the account token and id for a batch probe, plus an optional debug-directory flag left
 * null when unset.
 */
package uts.sdk.modules.helloMainDataVersionPointer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MainDataVersionBatchProbeRequest(

	@JsonNotNull
	open var accountToken: String,

	@JsonNotNull
	open var accountId: String,

	open var debugDirectory: Boolean? = null,
) : UTSObject() {

}
