/*
 * Native-side counterpart of the batch probe result, read-only and compared by value.
 */
package uts.sdk.modules.helloMainDataVersionPointer

data class MainDataVersionNativeBatchProbeResult(
	val available: Boolean,
	val code: String,
	val message: String,
)
