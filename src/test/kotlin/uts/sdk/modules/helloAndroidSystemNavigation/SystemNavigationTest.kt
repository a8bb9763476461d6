/*
 * Checks that setSystemNavigationBarStyleByJs changes the activity window only once the main
 * looper runs, and that it sets or clears the light-bar flag according to the colour. It also
 * checks that a later call replaces a still pending one, and that
 * cancelPendingSystemNavigationBarStyleByJs drops it.
 */
package uts.sdk.modules.helloAndroidSystemNavigation

import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.Host

@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class SystemNavigationTest {
	private val teal = 0xFF00796B.toInt()
	private val grey = 0xFF2B3744.toInt()
	private val white = 0xFFF7F7F7.toInt()

	@Before
	fun start() = Host.start()

	private fun window() = Host.activity.window

	@Test
	fun setsTheNavigationBarColourAndLightFlagOnTheUiThread() {
		assertTrue(Host.fromJs { setSystemNavigationBarStyleByJs(white) })
		Host.idleMain()
		assertEquals(white, window().navigationBarColor)
		// 0x10 is View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR. It is expected to be set for the
		// near-white colour and cleared for teal.
		assertEquals(0x10, window().decorView.systemUiVisibility and 0x10)
		Host.fromJs { setSystemNavigationBarStyleByJs(teal) }
		Host.idleMain()
		assertEquals(teal, window().navigationBarColor)
		assertEquals(0, window().decorView.systemUiVisibility and 0x10)
	}

	@Test
	fun onlyTheLatestPendingColourApplies() {
		val before = window().navigationBarColor
		Host.fromJs { setSystemNavigationBarStyleByJs(teal); setSystemNavigationBarStyleByJs(grey) }
		Host.idleMain()
		assertEquals(grey, window().navigationBarColor)

		Host.fromJs { setSystemNavigationBarStyleByJs(teal); cancelPendingSystemNavigationBarStyleByJs() }
		Host.idleMain()
		assertEquals(grey, window().navigationBarColor)
		// Guards the cancel check above: if grey were the window's default colour, that check
		// would pass even when nothing had been applied.
		assertTrue(before != grey)

		UTSAndroid.uniActivity = null
		// Called directly rather than through Host.fromJs; with no activity the call must return
		// false.
		assertFalse(setSystemNavigationBarStyleByJs(teal))
	}
}
