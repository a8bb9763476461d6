/*
 * Bar state for each update: visibility, selection count, all-selected flag and bottom inset in
 * pixels. selectedCount and bottomInsetPx have no defaults.
 */
package uts.sdk.modules.helloAndroidWordcardBatch

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class WordCardBatchUpdateOptions(
    @JsonNotNull
    open var visible: Boolean = false,
    @JsonNotNull
    open var selectedCount: Number,
    @JsonNotNull
    open var allSelected: Boolean = false,
    @JsonNotNull
    open var bottomInsetPx: Number
) : UTSObject() {
    
}
