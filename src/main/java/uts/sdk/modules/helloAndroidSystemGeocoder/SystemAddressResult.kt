/*
 * Success payload holding the address line or joined components.
 */
package uts.sdk.modules.helloAndroidSystemGeocoder

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class SystemAddressResult(
	@JsonNotNull
	public var address: String
) : UTSObject() {
}
