/*
 * Describes one inventory entry by name, status and size, with a flag that marks whether the entry
 * is a file.
 */
package uts.sdk.modules.helloAndroidChatAuthorityRead

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * isFile defaults to false when the caller leaves it out.
 */
open class ChatAuthorityInventoryEntry (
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
    open var size: Number,
    @JsonNotNull
    @get:JsonNotNull
    @set:JsonNotNull
    open var isFile: Boolean = false
) : UTSObject() {
}
