/*
 * Outcome of a batch read: a success flag, status and code, the source and generation read,
 * pointer text and one entry per file.
 */
package uts.sdk.modules.helloMainDataVersionPointer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class MainDataVersionBatchReadResult(

	@JsonNotNull
	open var ok: Boolean = false,

	@JsonNotNull
	open var status: String,

	@JsonNotNull
	open var code: String,

	@JsonNotNull
	open var source: String,

	@JsonNotNull
	open var generation: String,

	@JsonNotNull
	open var pointerText: String,

	@JsonNotNull
	open var files: UTSArray<MainDataVersionBatchReadFile>,

	@JsonNotNull
	open var failedKey: String,

	@JsonNotNull
	open var stage: String,

	@JsonNotNull
	open var message: String,
) : UTSObject() {

}
