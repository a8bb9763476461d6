package uts.sdk.modules.helloAndroidAccountDataRead

import io.dcloud.uts.*
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * code is READ_ARGUMENT_INVALID or READ_FAILED; message is the readable form of it.
 */
open class ReadAccountTextFilesError (
	@JsonNotNull
	var code: string,
	@JsonNotNull
	var message: string,
): UTSObject() {
}
