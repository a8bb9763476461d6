/*
 * Holds one keyed file's read status, text, code, message and an optional digest.
 */
package uts.sdk.modules.helloMainDataVersionPointer

data class MainDataVersionNativeBatchReadFileResult(
	val key: String,
	val status: String,
	val text: String,
	val code: String,
	val message: String,
	val digest: String = ""
)
