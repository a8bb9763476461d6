/*
 * Checks the chat keyboard module against a shadow that injects IME insets. While native code owns
 * the keyboard, the window's adjust mode becomes nothing and each inset change is reported to the
 * JS listener as the lift in dp, minus any lift the WebView already has. Releasing ownership
 * restores adjust-resize and stops the reports. start() adds a full-size WebView to the content
 * view, sets adjust-resize with the keyboard hidden, and registers the lifts callback before every
 * test.
 */
package uts.sdk.modules.helloAndroidChatImeInsets

import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uts.sdk.modules.Host

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowImeRootInsets::class])
class ChatImeInsetsTest {
	private lateinit var webView: WebView
	private lateinit var lifts: Host.Calls
	private val adjustMask = WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST

	@Before
	fun start() {
		Host.start()
		// The height is static shadow state, so it is reset to keep a previous test's keyboard
		// out.
		ShadowImeRootInsets.imeHeightPx = 0
		webView = WebView(Host.activity)
		Host.activity.findViewById<FrameLayout>(android.R.id.content)!!.addView(webView, FrameLayout.LayoutParams(-1, -1))
		Host.activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
		Host.settle()
		lifts = Host.Calls()
		onChatImeHeightChangeByJs(lifts.callback)
	}

	private fun own(owned: Boolean): Boolean {
		// fromJs makes the call off the UI thread as the bridge does, and settle lets the posted
		// window changes apply.
		val result = Host.fromJs { setChatKeyboardOwnedByNativeByJs(owned) }
		Host.settle()
		return result
	}

	/** The device's keyboard shows (or hides, at 0) and its insets reach the window. */
	private fun keyboard(heightPx: Int) {
		ShadowImeRootInsets.imeHeightPx = heightPx
		// Dispatching from the decor view lets the insets reach every listener in the window.
		Host.activity.window.decorView.dispatchApplyWindowInsets(ShadowImeRootInsets.insets())
		Host.settle()
	}

	private fun softInputMode() = Host.activity.window.attributes.softInputMode

	private fun reported() = lifts.values.map { (it as Number).toInt() }

	@Test
	fun ownedKeyboardReportsItsLiftInDp() {
		assertTrue(own(true))
		assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING, softInputMode() and adjustMask)
		assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN, softInputMode() and WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE)
		// Taking ownership reports 0 at once.
		assertEquals(listOf(0), reported())
		val density = Host.activity.resources.displayMetrics.density
		// 300 dp is converted to px here and comes back reported as 300.
		keyboard((300 * density).toInt())
		keyboard(0)
		assertEquals(listOf(0, 300, 0), reported())
	}

	@Test
	fun aWebViewAlreadyLiftedByTheKeyboardIsNotLiftedTwice() {
		own(true)
		val density = Host.activity.resources.displayMetrics.density
		// The WebView is already shifted up by 120 dp, so a 300 dp keyboard reports 300 − 120 =
		// 180.
		webView.translationY = -120 * density
		keyboard((300 * density).toInt())
		assertEquals(listOf(0, 180), reported())
	}

	@Test
	fun releasingTheKeyboardRestoresTheAdjustModeAndStopsReports() {
		own(true)
		own(true)
		// Release returns false, where taking ownership returned true.
		assertFalse(own(false))
		assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, softInputMode() and adjustMask)
		keyboard(400)
		// After release, the 400 px keyboard adds no report to the two zeros already there.
		assertEquals(listOf(0, 0), reported())
		// Release also empties the set of WebViews with an inset listener.
		assertTrue(insetListenerWebViews.isEmpty())

		UTSAndroid.uniActivity = null
		// With no activity, taking ownership returns false.
		assertFalse(setChatKeyboardOwnedByNativeByJs(true))
	}
}
