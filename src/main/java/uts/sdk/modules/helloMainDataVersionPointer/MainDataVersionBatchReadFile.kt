/*
 * Describes one file in a batch read result by its key, status, text content, code, message and
 * digest, each a required string.
 */
package uts.sdk.modules.helloMainDataVersionPointer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MainDataVersionBatchReadFile(

	@JsonNotNull
	open var key: String,

	@JsonNotNull
	open var status: String,

	@JsonNotNull
	open var text: String,

	@JsonNotNull
	open var code: String,

	@JsonNotNull
	open var message: String,

	@JsonNotNull
	open var digest: String,
) : UTSObject() {

}
