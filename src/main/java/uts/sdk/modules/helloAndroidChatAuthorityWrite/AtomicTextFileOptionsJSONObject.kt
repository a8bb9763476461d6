/*
 * Carries the atomic text-write parameters as lateinit fields, with completion held as a
 * UTSCallback.
 */
package uts.sdk.modules.helloAndroidChatAuthorityWrite

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/// Android：同名参数的 JSONObject 形式。
open class AtomicTextFileOptionsJSONObject : UTSJSONObject() {
    /**
     * Reading any of these fields before it is assigned throws.
     */
    lateinit var requestId: String
    lateinit var rootPath: String
    lateinit var scope: String
    lateinit var relativePath: String
    lateinit var text: String
    lateinit var expectedBytes: Number
    lateinit var maxBytes: Number
    lateinit var commitId: String
    lateinit var complete: UTSCallback
}
