/*
 * Wraps the reply to one read call: a requestId, status, code and message strings, two flags and
 * an optional payload.
 */
package uts.sdk.modules.helloAndroidChatAuthorityRead

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * storageFull and commitUnknown default to false and data defaults to null, so only the four
 * strings must be passed in.
 */
open class NativeFileStorageResult (
    @JsonNotNull
    @get:JsonNotNull
    @set:JsonNotNull
    open var requestId: String,
    @JsonNotNull
    @get:JsonNotNull
    @set:JsonNotNull
    open var status: String,
    @JsonNotNull
    @get:JsonNotNull
    @set:JsonNotNull
    open var code: String,
    @JsonNotNull
    @get:JsonNotNull
    @set:JsonNotNull
    open var message: String,
    @JsonNotNull
    @get:JsonNotNull
    @set:JsonNotNull
    open var storageFull: Boolean = false,
    @JsonNotNull
    @get:JsonNotNull
    @set:JsonNotNull
    open var commitUnknown: Boolean = false,
    open var data: ReadChatAuthorityFilesData? = null
) : UTSObject() {
}
