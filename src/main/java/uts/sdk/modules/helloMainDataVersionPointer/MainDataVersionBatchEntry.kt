/*
 * One key and its text for batch prepare, plus the expected byte count.
 */
package uts.sdk.modules.helloMainDataVersionPointer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MainDataVersionBatchEntry(
  @JsonNotNull
  var key: String,
  @JsonNotNull
  var text: String,
  @JsonNotNull
  var expectedBytes: Number
) : UTSObject() {}
