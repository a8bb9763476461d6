/*
 * Typed options naming a request, root path, relative directory, manifest file and commit id, with
 * a callback that receives a NativeFileStorageResult.
 */
package uts.sdk.modules.helloAndroidChatAuthorityWrite

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CheckChatAuthorityCommitOptions(
  @JsonNotNull
  open var requestId: String,
  @JsonNotNull
  open var rootPath: String,
  @JsonNotNull
  open var relativeDirectory: String,
  @JsonNotNull
  open var manifestFileName: String,
  @JsonNotNull
  open var commitId: String,
  open var complete: ((res: NativeFileStorageResult) -> Unit),
) : UTSObject()
