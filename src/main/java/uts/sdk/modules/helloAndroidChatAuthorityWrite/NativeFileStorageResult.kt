/*
 * Result passed to completion callbacks: request id, status, code and message strings, two flags
 * that default to false, and an optional JSON data payload.
 */
package uts.sdk.modules.helloAndroidChatAuthorityWrite

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class NativeFileStorageResult(
  @JsonNotNull
  open var requestId: String,
  @JsonNotNull
  open var status: String,
  @JsonNotNull
  open var code: String,
  @JsonNotNull
  open var message: String,
  @JsonNotNull
  open var storageFull: Boolean = false,
  @JsonNotNull
  open var commitUnknown: Boolean = false,
  open var data: UTSJSONObject? = null,
) : UTSObject()
