/*
 * Holds the four required string arguments for one audio copy, plus optional success and fail
 * callbacks, as passed to copyAudioToDocuments.
 */
package uts.sdk.modules.helloAndroidAudioCopy

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CopyAudioOptions (
    @JsonNotNull
    open var sourceUri: String,
    @JsonNotNull
    open var sourcePath: String,
    @JsonNotNull
    open var destinationDirectory: String,
    @JsonNotNull
    open var storedName: String,
    open var success: ((result: CopyAudioResult) -> Unit)? = null,
    open var fail: ((error: CopyAudioError) -> Unit)? = null,
) : UTSObject()
