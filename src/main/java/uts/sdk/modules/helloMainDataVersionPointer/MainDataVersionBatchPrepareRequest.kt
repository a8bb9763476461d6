package uts.sdk.modules.helloMainDataVersionPointer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * 批量 prepare 请求参数。
 */
open class MainDataVersionBatchPrepareRequest(
  /** 账号对应的 token，不能为空。 */
  @JsonNotNull
  var accountToken: String,
  /** 账号 id，不能为空。 */
  @JsonNotNull
  var accountId: String,
  /** 可选的调试目录开关。 */
  var debugDirectory: Boolean? = null,
  /** 业务 base generation。 */
  @JsonNotNull
  var baseGeneration: String,
  /** 本次准备的目标 generation。 */
  @JsonNotNull
  var generation: String,
  /** 预置的 key-value 条目。 */
  @JsonNotNull
  var entries: UTSArray<MainDataVersionBatchEntry>,
  /** 预置好的 manifest 正文。 */
  @JsonNotNull
  var manifestText: String,
  /** manifest 的预期字节数。 */
  @JsonNotNull
  var manifestExpectedBytes: Number,
  /** 预置好的 candidate pointer 正文。 */
  @JsonNotNull
  var candidatePointerText: String,
  /** candidate pointer 的预期字节数。 */
  @JsonNotNull
  var candidatePointerExpectedBytes: Number,
  /** 预置好的 recovery pointer 正文。 */
  @JsonNotNull
  var recoveryPointerText: String,
  /** recovery pointer 的预期字节数。 */
  @JsonNotNull
  var recoveryPointerExpectedBytes: Number,
  /** 可选的调试屏障阶段。 */
  var debugBarrierStage: String? = null
) : UTSObject() {}
