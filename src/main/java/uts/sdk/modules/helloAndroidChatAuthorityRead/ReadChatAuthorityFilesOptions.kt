/*
 * Gathers the input for one read call: a requestId, root and directory paths, the file requests,
 * an optional inventory switch and a completion callback.
 */
package uts.sdk.modules.helloAndroidChatAuthorityRead

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * includeInventory is nullable and defaults to null, and complete receives a
 * NativeFileStorageResult.
 */
open class ReadChatAuthorityFilesOptions (
    @JsonNotNull
    @get:JsonNotNull
    @set:JsonNotNull
    open var requestId: String,
    @JsonNotNull
    @get:JsonNotNull
    @set:JsonNotNull
    open var rootPath: String,
    @JsonNotNull
    @get:JsonNotNull
    @set:JsonNotNull
    open var directoryPath: String,
    @JsonNotNull
    @get:JsonNotNull
    @set:JsonNotNull
    open var requests: UTSArray<ChatAuthorityFileRequest>,
    open var includeInventory: Boolean? = null,
    open var complete: (res: NativeFileStorageResult) -> Unit
) : UTSObject() {
}
