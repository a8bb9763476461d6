/*
 * Carries the file-operation parameters as lateinit fields, with completion held as a UTSCallback.
 */
package uts.sdk.modules.helloAndroidChatAuthorityWrite

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/// Android：同名参数的 JSONObject 形式。
open class ChatAuthorityFileOperationOptionsJSONObject : UTSJSONObject() {
    /**
     * Reading any of these fields before it is assigned throws.
     */
    lateinit var requestId: String
    lateinit var rootPath: String
    lateinit var operation: String
    lateinit var sourceRelativePath: String
    lateinit var targetRelativePath: String
    lateinit var complete: UTSCallback
}
