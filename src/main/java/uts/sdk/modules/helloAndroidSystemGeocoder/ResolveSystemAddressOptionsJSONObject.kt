/*
 * Untyped options for JS callers; reading an unset lateinit coordinate throws before resolution
 * starts.
 */
package uts.sdk.modules.helloAndroidSystemGeocoder

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ResolveSystemAddressOptionsJSONObject : UTSJSONObject() {
	lateinit var latitude: Number
	lateinit var longitude: Number
	var success: UTSCallback? = null
	var fail: UTSCallback? = null
}
