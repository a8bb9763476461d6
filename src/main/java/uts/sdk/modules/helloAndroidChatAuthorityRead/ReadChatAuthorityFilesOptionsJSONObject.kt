/*
 * Mirrors ReadChatAuthorityFilesOptions as a UTSJSONObject whose properties are assigned after
 * construction.
 */
package uts.sdk.modules.helloAndroidChatAuthorityRead

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ReadChatAuthorityFilesOptionsJSONObject : UTSJSONObject() {
    /**
     * Reading any lateinit property before it has been assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var requestId: String
    lateinit var rootPath: String
    lateinit var directoryPath: String
    lateinit var requests: UTSArray<ChatAuthorityFileRequest>
    var includeInventory: Boolean? = null
    lateinit var complete: UTSCallback
}
