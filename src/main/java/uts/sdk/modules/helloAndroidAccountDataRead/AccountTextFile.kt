/*
 * Holds the outcome for one requested file: its name, a status of ok or missing, the decoded text
 * and the byte size.
 */
package uts.sdk.modules.helloAndroidAccountDataRead

import io.dcloud.uts.*
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class AccountTextFile (
	@JsonNotNull
	var name: string,
	@JsonNotNull
	var status: string,
	@JsonNotNull
	var text: string,
	@JsonNotNull
	var size: number,
): UTSObject() {
}
