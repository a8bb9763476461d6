/*
 * Groups the payload of a read reply: the file results, the inventory entries and an elapsed time
 * in milliseconds.
 */
package uts.sdk.modules.helloAndroidChatAuthorityRead

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * All three fields are required, and this type fills the nullable data field of
 * NativeFileStorageResult.
 */
open class ReadChatAuthorityFilesData (
    @JsonNotNull
    @get:JsonNotNull
    @set:JsonNotNull
    open var results: UTSArray<ChatAuthorityFileResult>,
    @JsonNotNull
    @get:JsonNotNull
    @set:JsonNotNull
    open var entries: UTSArray<ChatAuthorityInventoryEntry>,
    @JsonNotNull
    @get:JsonNotNull
    @set:JsonNotNull
    open var elapsedMs: Number
) : UTSObject() {
}
