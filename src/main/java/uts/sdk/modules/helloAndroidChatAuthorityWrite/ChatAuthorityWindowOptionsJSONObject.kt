/*
 * Untyped JSON form of a chunked write request: storage location, expected revision and commit
 * ids, manifest text and name, the chunk list, and a completion callback.
 */
package uts.sdk.modules.helloAndroidChatAuthorityWrite

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ChatAuthorityWindowOptionsJSONObject : UTSJSONObject() {
    /**
     * Reading any lateinit field here before it is assigned throws.
     */
    open lateinit var requestId: String
    open lateinit var rootPath: String
    open lateinit var relativeDirectory: String
    open lateinit var commitId: String
    open lateinit var expectedRevision: String
    open lateinit var expectedCommitId: String
    open lateinit var manifestText: String
    open lateinit var manifestFileName: String
    open lateinit var chunks: UTSArray<ChatAuthorityWindowChunk>
    open lateinit var complete: UTSCallback
}
