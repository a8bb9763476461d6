/*
 * Carries the same copy arguments as CopyAudioOptions in JSON-object form;
 * copyAudioToDocumentsByJs wraps its UTSCallback fields into typed callbacks.
 */
package uts.sdk.modules.helloAndroidAudioCopy

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CopyAudioOptionsJSONObject : UTSJSONObject() {
    open lateinit var sourceUri: String

    open lateinit var sourcePath: String

    open lateinit var destinationDirectory: String

    open lateinit var storedName: String

    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
}
