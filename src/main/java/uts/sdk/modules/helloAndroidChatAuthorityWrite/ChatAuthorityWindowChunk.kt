package uts.sdk.modules.helloAndroidChatAuthorityWrite

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/// Android：条目文件文本。
open class ChatAuthorityWindowChunk(
    @JsonNotNull var fileName: String,
    @JsonNotNull var text: String,
) : UTSObject()
