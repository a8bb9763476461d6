/*
 * Mirrors the commit request fields on a UTSJSONObject; reading any lateinit string before it is
 * assigned throws.
 */
package uts.sdk.modules.helloMainDataVersionPointer

import io.dcloud.uts.UTSJSONObject

open class MainDataPointerCommitRequestJSONObject : UTSJSONObject() {
  lateinit var accountToken: String
  lateinit var accountId: String
  lateinit var generation: String
  lateinit var text: String
  var debugDirectory: Boolean? = null
  var debugBarrierStage: String? = null
}
