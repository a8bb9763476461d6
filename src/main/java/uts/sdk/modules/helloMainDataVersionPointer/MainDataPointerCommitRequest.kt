package uts.sdk.modules.helloMainDataVersionPointer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 主入口版本指针提交请求参数。
 */
open class MainDataPointerCommitRequest(
  /** 账号对应的 token，不能为空。 */
  @JsonNotNull
  var accountToken: String,
  /** 账号 id，不能为空。 */
  @JsonNotNull
  var accountId: String,
  /** 当前版本指针代际。 */
  @JsonNotNull
  var generation: String,
  /** 待写入的目标版本指针正文文本。 */
  @JsonNotNull
  var text: String,
  /** 可选的调试目录开关。 */
  var debugDirectory: Boolean? = null,
  /** 可选的调试屏障阶段。 */
  var debugBarrierStage: String? = null
) : UTSObject() {}
