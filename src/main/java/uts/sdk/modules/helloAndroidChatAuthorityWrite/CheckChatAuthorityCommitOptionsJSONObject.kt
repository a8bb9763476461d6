/*
 * Untyped JSON counterpart of CheckChatAuthorityCommitOptions with the same five strings, holding
 * complete as a UTSCallback instead of a typed function.
 */
package uts.sdk.modules.helloAndroidChatAuthorityWrite

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CheckChatAuthorityCommitOptionsJSONObject : UTSJSONObject() {
    open lateinit var requestId: String
    open lateinit var rootPath: String
    open lateinit var relativeDirectory: String
    open lateinit var manifestFileName: String
    open lateinit var commitId: String
    open lateinit var complete: UTSCallback
}
