/*
 * Reports whether batch probing is available, with a code and message; available is false unless
 * passed.
 */
package uts.sdk.modules.helloMainDataVersionPointer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MainDataVersionBatchProbeResult(

	@JsonNotNull
	open var available: Boolean = false,

	@JsonNotNull
	open var code: String,

	@JsonNotNull
	open var message: String,
) : UTSObject() {

}
