/*
 * Bundles a batch read's ok flag, status, code, source, generation and pointer text with per-file
 * results.
 */
package uts.sdk.modules.helloMainDataVersionPointer

data class MainDataVersionNativeBatchReadResult(
	val ok: Boolean,
	val status: String,
	val code: String,
	val source: String,
	val generation: String,
	val pointerText: String,
	val files: Array<MainDataVersionNativeBatchReadFileResult>,
	val failedKey: String,
	val stage: String,
	val message: String
)
