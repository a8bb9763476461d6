/*
 * JS-facing form of the request options, whose success and fail are generic UTSCallback values
 * called with the result or the error.
 */
package uts.sdk.modules.helloAndroidAccountDataRead

import io.dcloud.uts.*
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ReadAccountTextFilesOptionsJSONObject : UTSJSONObject() {
	lateinit var directoryPath: string
	lateinit var fileNames: UTSArray<string>
	var success: UTSCallback? = null
	var fail: UTSCallback? = null
}
