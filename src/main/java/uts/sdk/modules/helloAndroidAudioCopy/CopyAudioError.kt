package uts.sdk.modules.helloAndroidAudioCopy

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * code is COPY_ARGUMENT_INVALID or COPY_FAILED; message is the readable form of it.
 */
open class CopyAudioError (
    @JsonNotNull
    open var code: String,
    @JsonNotNull
    open var message: String,
) : UTSObject()
