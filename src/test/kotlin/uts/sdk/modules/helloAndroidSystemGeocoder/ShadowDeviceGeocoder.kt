package uts.sdk.modules.helloAndroidSystemGeocoder

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the device's system geocoder: it answers the addresses that a test sets, for any
 * Geocoder the code makes (Robolectric's own answers an empty list for those).
 */
@Implements(Geocoder::class)
class ShadowDeviceGeocoder {
	companion object {
		var present = true
		var addresses: List<Address> = emptyList()

		@JvmStatic
		@Implementation
		fun isPresent(): Boolean = present
	}

	@Implementation
	fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = addresses.take(maxResults)
}
