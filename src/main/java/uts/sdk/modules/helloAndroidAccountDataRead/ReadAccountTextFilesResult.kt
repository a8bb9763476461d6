/*
 * Returned on success, with one entry per requested name in request order and the milliseconds
 * spent on the io thread.
 */
package uts.sdk.modules.helloAndroidAccountDataRead

import io.dcloud.uts.*
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class ReadAccountTextFilesResult (
	@JsonNotNull
	var files: UTSArray<AccountTextFile>,
	@JsonNotNull
	var elapsedMs: number,
): UTSObject() {
}
