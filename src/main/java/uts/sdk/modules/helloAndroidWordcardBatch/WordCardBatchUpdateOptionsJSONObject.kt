/*
 * Carries batch word card update options: selection count and state, visibility and bottom inset
 * in pixels.
 */
package uts.sdk.modules.helloAndroidWordcardBatch

import io.dcloud.uts.UTSJSONObject

open class WordCardBatchUpdateOptionsJSONObject : UTSJSONObject() {
	open lateinit var selectedCount: Number;
	open var allSelected: Boolean = false;
	open var visible: Boolean = false;
	open lateinit var bottomInsetPx: Number;
}
