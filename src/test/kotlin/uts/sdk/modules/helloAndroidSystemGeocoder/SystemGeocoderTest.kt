/*
 * Checks resolveSystemAddressByJs against addresses fed in through ShadowDeviceGeocoder, whose
 * static fields start resets before each test. resolve passes one Host.Calls callback as both
 * success and fail, so the tests tell outcomes apart by the type of the recorded value:
 * SystemAddressResult or SystemAddressError.
 */
package uts.sdk.modules.helloAndroidSystemGeocoder

import android.location.Address
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uts.sdk.modules.Host
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDeviceGeocoder::class])
class SystemGeocoderTest {
	@Before
	fun start() {
		Host.start()
		ShadowDeviceGeocoder.present = true
		ShadowDeviceGeocoder.addresses = emptyList()
	}

	private fun resolve(lat: Number, lon: Number): Host.Calls {
		val calls = Host.Calls()
		resolveSystemAddressByJs(ResolveSystemAddressOptionsJSONObject().apply {
			latitude = lat
			longitude = lon
			success = calls.callback
			fail = calls.callback
		})
		return calls
	}

	private fun address(build: Address.() -> Unit) = Address(Locale.CHINA).apply(build)

	@Test
	fun resolvesTheTrimmedAddressLine() {
		ShadowDeviceGeocoder.addresses = listOf(address { setAddressLine(0, "  北京市朝阳区建国路88号 ") })
		assertEquals("北京市朝阳区建国路88号", resolve(39.9, 116.4).first<SystemAddressResult>().address)
	}

	@Test
	fun joinsPartsCoarseToFineSkippingOnesAlreadyContained() {
		// No address line is set, so the address has to be built from parts. locality and
		// subLocality are already inside adminArea and are skipped, the thoroughfare is trimmed,
		// and featureName repeats subThoroughfare, so it appears once.
		ShadowDeviceGeocoder.addresses = listOf(address {
			adminArea = "北京市朝阳区"
			locality = "北京市"
			subLocality = "朝阳区"
			thoroughfare = " 建国路 "
			subThoroughfare = "88号"
			featureName = "88号"
		})
		// (90, -180) sits exactly on the accepted bounds, so it must still resolve.
		assertEquals("北京市朝阳区建国路88号", resolve(90, -180).first<SystemAddressResult>().address)
	}

	@Test
	fun reportsBadCoordinatesMissingAddressesAndNoGeocoder() {
		// Each pair is just past a bound: a latitude beyond ±90 or a longitude beyond ±180. Each
		// must give exactly one error.
		for ((lat, lon) in listOf(90.5 to 0, -91 to 0, 0 to 180.01, 0 to -181)) {
			val calls = resolve(lat, lon)
			assertEquals(1, calls.values.size)
			assertEquals("GEOCODE_ARGUMENT_INVALID", (calls.values[0] as SystemAddressError).code)
		}
		assertEquals("ADDRESS_UNAVAILABLE", resolve(1, 1).first<SystemAddressError>().code)
		// An address whose only part is blank counts as no address.
		ShadowDeviceGeocoder.addresses = listOf(address { featureName = "  " })
		assertEquals("ADDRESS_UNAVAILABLE", resolve(1, 1).first<SystemAddressError>().code)
		ShadowDeviceGeocoder.present = false
		val calls = resolve(1, 1)
		assertEquals("GEOCODER_UNAVAILABLE", (calls.values[0] as SystemAddressError).code)
	}
}
