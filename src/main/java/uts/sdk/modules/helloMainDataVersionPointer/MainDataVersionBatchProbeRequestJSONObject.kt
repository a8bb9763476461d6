/*
 * JSON-object form of the batch probe request, with the same three fields.
 */
package uts.sdk.modules.helloMainDataVersionPointer

import io.dcloud.uts.UTSJSONObject

open class MainDataVersionBatchProbeRequestJSONObject : UTSJSONObject() {

	/**
	 * Reading either lateinit string before it is assigned throws in Kotlin.
	 */
	open lateinit var accountToken: String;

	open lateinit var accountId: String;

	open var debugDirectory: Boolean? = null;
}
