package uts.sdk.modules.helloAndroidChatAuthorityWrite

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/// Android：单文本文件写入参数。
open class AtomicTextFileOptions(
    @JsonNotNull var requestId: String,
    @JsonNotNull var rootPath: String,
    @JsonNotNull var scope: String,
    @JsonNotNull var relativePath: String,
    @JsonNotNull var text: String,
    @JsonNotNull var expectedBytes: Number,
    @JsonNotNull var maxBytes: Number,
    @JsonNotNull var commitId: String,
    var complete: (result: NativeFileStorageResult) -> Unit,
) : UTSObject()
