/*
 * Pairs a key and a file name with raw bytes; the generated equality compares the byte array by
 * reference.
 */
package uts.sdk.modules.helloMainDataVersionPointer

internal data class PreparedEntry(
	val key: String,
	val fileName: String,
	val bytes: ByteArray
)
