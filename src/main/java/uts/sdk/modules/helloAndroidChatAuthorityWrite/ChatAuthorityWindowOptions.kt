package uts.sdk.modules.helloAndroidChatAuthorityWrite

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/// Android：窗口写入参数。
open class ChatAuthorityWindowOptions(
    @JsonNotNull var requestId: String,
    @JsonNotNull var rootPath: String,
    @JsonNotNull var relativeDirectory: String,
    @JsonNotNull var manifestFileName: String,
    @JsonNotNull var expectedRevision: String,
    @JsonNotNull var expectedCommitId: String,
    @JsonNotNull var commitId: String,
    @JsonNotNull var chunks: UTSArray<ChatAuthorityWindowChunk>,
    @JsonNotNull var manifestText: String,
    var complete: (result: NativeFileStorageResult) -> Unit,
) : UTSObject()
