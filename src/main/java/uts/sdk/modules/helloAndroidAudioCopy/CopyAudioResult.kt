/*
 * Success payload: the stored file name, its size in bytes, and how many milliseconds the copy
 * took.
 */
package uts.sdk.modules.helloAndroidAudioCopy

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CopyAudioResult (
    @JsonNotNull
    open var storedName: String,
    @JsonNotNull
    open var size: Number,
    @JsonNotNull
    open var elapsedMs: Number,
) : UTSObject()
