/*
 * Native-side outcome of a batch prepare, read-only and compared by value.
 */
package uts.sdk.modules.helloMainDataVersionPointer

data class MainDataVersionNativeBatchPrepareResult(
	val ok: Boolean,
	val status: String,
	val code: String,
	val failedKey: String,
	val stage: String,
	val message: String,
)
