/*
 * JSON-object form of the batch read request.
 */
package uts.sdk.modules.helloMainDataVersionPointer

import io.dcloud.uts.UTSJSONObject

open class MainDataVersionBatchReadRequestJSONObject : UTSJSONObject() {

	/**
	 * The three lateinit strings throw if read before they are assigned, while the three nullable
	 * fields start as null.
	 */
	open lateinit var accountToken: String;

	open lateinit var accountId: String;

	open lateinit var source: String;

	open var debugDirectory: Boolean? = null;

	open var expectedGeneration: String? = null;

	open var reuseKeysText: String? = null;
}
