/*
 * Holds the outcome for one requested file: its name, a status string, the text read, its size,
 * and two fields about recovery.
 */
package uts.sdk.modules.helloAndroidChatAuthorityRead

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Only recoveryPending has a default, false, so every other field must be passed in when an
 * instance is built.
 */
open class ChatAuthorityFileResult (
    @JsonNotNull
    @get:JsonNotNull
    @set:JsonNotNull
    open var name: String,
    @JsonNotNull
    @get:JsonNotNull
    @set:JsonNotNull
    open var status: String,
    @JsonNotNull
    @get:JsonNotNull
    @set:JsonNotNull
    open var text: String,
    @JsonNotNull
    @get:JsonNotNull
    @set:JsonNotNull
    open var size: Number,
    @JsonNotNull
    @get:JsonNotNull
    @set:JsonNotNull
    open var recoveryPending: Boolean = false,
    @JsonNotNull
    @get:JsonNotNull
    @set:JsonNotNull
    open var recoverySourceName: String
) : UTSObject() {
}
