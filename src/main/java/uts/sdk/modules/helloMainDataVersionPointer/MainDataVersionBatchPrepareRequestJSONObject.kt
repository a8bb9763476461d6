/*
 * Mirrors the batch prepare request fields on a UTSJSONObject, including the entry array and three
 * text-plus-expected-bytes pairs.
 */
package uts.sdk.modules.helloMainDataVersionPointer

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

open class MainDataVersionBatchPrepareRequestJSONObject : UTSJSONObject() {
  /**
   * Reading any lateinit field before assignment throws; only debugDirectory and debugBarrierStage
   * may stay null.
   */
  lateinit var accountToken: String
  lateinit var accountId: String
  var debugDirectory: Boolean? = null
  lateinit var baseGeneration: String
  lateinit var generation: String
  lateinit var entries: UTSArray<MainDataVersionBatchEntry>
  lateinit var manifestText: String
  lateinit var manifestExpectedBytes: Number
  lateinit var candidatePointerText: String
  lateinit var candidatePointerExpectedBytes: Number
  lateinit var recoveryPointerText: String
  lateinit var recoveryPointerExpectedBytes: Number
  var debugBarrierStage: String? = null
}
