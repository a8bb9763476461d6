/*
 * Carries one file request as a UTSObject: a required file name and a required byte limit.
 */
package uts.sdk.modules.helloAndroidChatAuthorityRead

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ChatAuthorityFileRequest (
    @JsonNotNull
    @get:JsonNotNull
    @set:JsonNotNull
    open var name: String,
    @JsonNotNull
    @get:JsonNotNull
    @set:JsonNotNull
    open var maxBytes: Number
) : UTSObject() {
}
