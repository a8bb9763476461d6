/*
 * Typed input for resolveSystemAddress: coordinates in degrees, plus optional success and fail
 * callbacks.
 */
package uts.sdk.modules.helloAndroidSystemGeocoder

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ResolveSystemAddressOptions(
	@JsonNotNull
	var latitude: Number,
	@JsonNotNull
	var longitude: Number,
	var success: ((SystemAddressResult) -> Unit)? = null,
	var fail: ((SystemAddressError) -> Unit)? = null
) : UTSObject() {
}
