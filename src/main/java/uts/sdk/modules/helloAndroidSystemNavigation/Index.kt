/*
 * Sets the window's navigation bar colour on the UI thread and chooses light or dark bar icons
 * from that colour's luminance. A shared atomic generation counter orders the work. Each request
 * or cancel increments it, and a queued UI task applies its style only if its generation is still
 * the current one, so a later call discards earlier pending work. The returned Boolean says
 * whether a task was queued, not whether the colour was applied.
 */
package uts.sdk.modules.helloAndroidSystemNavigation

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import io.dcloud.uts.UTSAndroid
import java.util.concurrent.atomic.AtomicInteger

// 样式代数：每次请求或取消都会递增，UI 线程只应用最新一代的样式。
val styleGeneration = AtomicInteger(0)

val setSystemNavigationBarStyle = fun(color: Number): Boolean {
	val activity: Activity? = UTSAndroid.getUniActivity()
	if (activity == null) {
		return false
	}
	val style = color.toInt()
	val generation = styleGeneration.incrementAndGet()
	try {
		activity.runOnUiThread {
			try {
				if (styleGeneration.get() == generation) {
					applyStyle(style)
				}
			} catch (e1: Throwable) {
				// 应用失败时忽略异常。
			}
		}
		return true
	} catch (e: Throwable) {
		// Advances the counter only if no newer request has arrived, which invalidates just this
		// request's task.
		styleGeneration.compareAndSet(generation, generation + 1)
		return false
	}
}

val cancelPendingSystemNavigationBarStyle = fun(): Boolean {
	styleGeneration.incrementAndGet()
	return true
}

fun applyStyle(color: Int): Boolean {
	val activity: Activity? = UTSAndroid.getUniActivity()
	if (activity == null) {
		return false
	}
	val targetWindow: Window = activity.window
	// Writes only on change, avoiding redundant window updates.
	if (targetWindow.navigationBarColor != color) {
		targetWindow.navigationBarColor = color
	}
	// The light-navigation-bar flag is available only from API 26 (O), so older devices get the
	// colour alone.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		val decorView: View = targetWindow.decorView
		// White has luminance 1.0 and sets the flag; black has 0.0 and clears it.
		val flags = decorView.systemUiVisibility
		// Dark icons only on a light bar: a dark colour clears the flag so its icons stay light.
		val wanted = if (Color.luminance(color) > 0.5f) flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else flags and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
		if (wanted != flags) {
			decorView.systemUiVisibility = wanted
		}
	}
	return true
}

fun setSystemNavigationBarStyleByJs(
	color: Number
): Boolean = setSystemNavigationBarStyle(color)

fun cancelPendingSystemNavigationBarStyleByJs(): Boolean = cancelPendingSystemNavigationBarStyle()
