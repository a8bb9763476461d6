/*
 * Batch prepare outcome: ok defaults to false, while status, code, failedKey, stage and message
 * are required non-null strings.
 */
package uts.sdk.modules.helloMainDataVersionPointer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MainDataVersionBatchPrepareResult(
  @JsonNotNull
  var ok: Boolean = false,
  @JsonNotNull
  var status: String,
  @JsonNotNull
  var code: String,
  @JsonNotNull
  var failedKey: String,
  @JsonNotNull
  var stage: String,
  @JsonNotNull
  var message: String
) : UTSObject() {}
