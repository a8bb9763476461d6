package uts.sdk.modules.helloMainDataVersionPointer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 主入口版本指针提交结果。
 */
open class MainDataPointerCommitResult(
  /** 是否成功完成版本指针提交。 */
  @JsonNotNull
  var ok: Boolean = false,
  /** 结果状态。 */
  @JsonNotNull
  var status: String,
  /** 当版本指针提交失败时返回的结构化内部错误码。 */
  @JsonNotNull
  var code: String,
  /** 当版本指针提交失败时返回的人类可读说明。 */
  @JsonNotNull
  var message: String
) : UTSObject() {}
