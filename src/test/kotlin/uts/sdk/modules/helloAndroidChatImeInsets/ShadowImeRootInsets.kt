package uts.sdk.modules.helloAndroidChatImeInsets

import android.graphics.Insets
import android.view.ViewRootImpl
import android.view.WindowInsets
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector

/**
 * Stand-in for the device's keyboard in the window's root insets, which Robolectric's never carry:
 * while a test has shown the keyboard, the root insets hold an IME of that height.
 */
@Implements(value = ViewRootImpl::class, isInAndroidSdk = false)
class ShadowImeRootInsets : ShadowViewRootImpl() {
	companion object {
		var imeHeightPx = 0

		/** Root insets with the keyboard shown imeHeightPx high, or hidden at 0. */
		fun insets(): WindowInsets = WindowInsets.Builder()
			.setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, imeHeightPx))
			.setVisible(WindowInsets.Type.ime(), imeHeightPx > 0)
			.build()
	}

	@ForType(ViewRootImpl::class)
	interface RootInsets {
		@Direct
		fun getWindowInsets(forceConstruct: Boolean): WindowInsets
	}

	@Implementation
	protected fun getWindowInsets(forceConstruct: Boolean): WindowInsets =
		if (imeHeightPx > 0) insets() else Reflector.reflector(RootInsets::class.java, realObject).getWindowInsets(forceConstruct)
}
