package uts.sdk.modules.helloAndroidChatAuthorityWrite

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/// Android：文件操作参数。
open class ChatAuthorityFileOperationOptions(
    @JsonNotNull var requestId: String,
    @JsonNotNull var rootPath: String,
    @JsonNotNull var operation: String,
    @JsonNotNull var sourceRelativePath: String,
    @JsonNotNull var targetRelativePath: String,
    var complete: (result: NativeFileStorageResult) -> Unit,
) : UTSObject()
