/*
 * Module-internal result holding a success flag with a code and a message string.
 */
package uts.sdk.modules.helloMainDataVersionPointer

internal data class WriteVerifyResult(
	val ok: Boolean,
	val code: String,
	val message: String
)
