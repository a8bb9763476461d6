/*
 * Carries an ok flag plus status, code and message strings as one result.
 */
package uts.sdk.modules.helloMainDataVersionPointer

data class MainDataVersionPointerNativeResult(
	val ok: Boolean,
	val status: String,
	val code: String,
	val message: String
)
