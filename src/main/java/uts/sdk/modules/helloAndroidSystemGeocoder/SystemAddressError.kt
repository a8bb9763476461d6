package uts.sdk.modules.helloAndroidSystemGeocoder

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * code names the failure, such as GEOCODE_ARGUMENT_INVALID or ADDRESS_UNAVAILABLE.
 */
open class SystemAddressError(
	@JsonNotNull
	public var code: String,
	@JsonNotNull
	public var message: String
) : UTSObject() {
}
