/*
 * Carries one read request: the directory, the names to fetch, and optional callbacks for the
 * result or the error.
 */
package uts.sdk.modules.helloAndroidAccountDataRead

import io.dcloud.uts.*
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class ReadAccountTextFilesOptions (
	@JsonNotNull
	var directoryPath: string,
	@JsonNotNull
	var fileNames: UTSArray<string>,
	var success: ((ReadAccountTextFilesResult) -> Unit)? = null,
	var fail: ((ReadAccountTextFilesError) -> Unit)? = null,
): UTSObject() {
}
