/*
 * Lets native code take over keyboard handling for chat WebViews on Android 11 and newer. While
 * ownership is on, the window is put in adjustNothing mode, and every WebView in the decor tree
 * gets an insets listener. That listener hides the IME inset from the WebView but still records
 * it. Each real IME visibility or height change starts a new measurement generation, which samples
 * frames with postOnAnimation for up to 800 ms. The registered callback receives the IME height
 * minus how far the measured WebView's bottom has already risen above a baseline taken while the
 * keyboard was hidden.
 */
package uts.sdk.modules.helloAndroidChatImeInsets

import android.os.Build
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebView
import android.graphics.Insets

import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.console
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.plus
import io.dcloud.uts.toString

/**
 * Single listener slot, replaced by onChatImeHeightChange; it receives dp values only when they
 * change.
 */
var imeHeightCallback: ((Number) -> Unit)? = null
var insetListenerWebViews: UTSArray<WebView> = UTSArray()
/**
 * Gate checked by listeners and frame callbacks; it is set before listeners are installed so the
 * first dispatched insets are handled.
 */
var nativeOwnsKeyboard: Boolean = false
/**
 * Original adjust bits of the soft input mode, or -1 when nothing is saved.
 */
var savedSoftInputAdjust: Int = -1
/**
 * -1 never equals a clamped value, so the next reportImeLift always invokes the callback.
 */
var lastReportedImeHeightDp: Int = -1
var observedDecorView: View? = null
var measuredWebView: WebView? = null
var baselineWebView: WebView? = null
/**
 * Screen-px bottom of baselineWebView taken while the keyboard was hidden; -1 means no baseline,
 * so no lift is subtracted.
 */
var baselineWebViewBottomPx: Int = -1
/**
 * Reused buffer for getLocationOnScreen; only index 1, the screen y, is read.
 */
var measurementLocation: IntArray = IntArray(2)
/**
 * Last IME state seen by observeImeInsets; false makes the next observation count as a change.
 */
var imeStateKnown: Boolean = false
var lastImeVisible: Boolean = false
var lastImeHeightPx: Int = -1
/**
 * Bumped on each new measurement and on release; frame callbacks carrying an older value stop, so
 * only one sampling chain continues.
 */
var measurementGeneration: Int = 0
var measurementStartedAt: Long = 0
var lastMeasuredBottomPx: Int = -1
/**
 * Consecutive frames with an unchanged WebView bottom; three of them end a measurement window.
 */
var stableFrameCount: Int = 0

val MAX_MEASUREMENT_WINDOW_MS: Int = 800
val REQUIRED_STABLE_FRAMES: Int = 3

val setChatKeyboardOwnedByNative = fun(owned: Boolean): Boolean {
  // WindowInsets.Type.ime and WindowInsets.Builder.setInsets need API 30, so older devices are
  // refused.
  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
    return false
  try {
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
      if (!owned)
        nativeOwnsKeyboard = false
      return false
    }
    // The window work runs later on the UI thread, so the return value only reflects the request,
    // and errors inside are swallowed.
    activity.runOnUiThread(fun() {
      try {
        val window = activity.getWindow()
        val decor = window.getDecorView()
        val currentMode = window.getAttributes().softInputMode
        if (owned) {
          if (!nativeOwnsKeyboard) {
            // Saved only on the first enable, so a repeated call cannot save adjustNothing as the
            // original. Example: mode 0x12 becomes 0x12 - 0x10 + 0x30 = 0x32.
            savedSoftInputAdjust = softInputAdjustBits(currentMode)
          }
          nativeOwnsKeyboard = true
          // Switch the window to adjustNothing while the keyboard is owned natively.
          window.setSoftInputMode(
            currentMode - softInputAdjustBits(currentMode) +
              WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING,
          )
          val rootInsets = decor.getRootWindowInsets()
          // observedDecorView must be set before observeImeInsets because frames are posted on it.
          // Setting imeStateKnown to false forces the current insets to start a measurement.
          lastReportedImeHeightDp = -1
          measuredWebView = null
          baselineWebView = null
          baselineWebViewBottomPx = -1
          insetListenerWebViews = UTSArray()
          val webViewCount = installWebViewListenersInTree(decor)
          observedDecorView = decor
          imeStateKnown = false
          observeImeInsets(rootInsets)
          console.log("[chat-ime] native keyboard owner on, webViews=" + webViewCount.toString(10) +
            ", ime=" + lastReportedImeHeightDp)
        } else {
          // Bumping the generation first makes any pending frame callback return without work.
          measurementGeneration++
          observedDecorView = null
          for (i in 0 until insetListenerWebViews.size) {
            try {
              insetListenerWebViews[i].setOnApplyWindowInsetsListener(null)
            } catch (error: Throwable) {}
          }
          insetListenerWebViews = UTSArray()
          measuredWebView = null
          baselineWebView = null
          baselineWebViewBottomPx = -1
          imeStateKnown = false
          // Restores only the saved adjust bits and keeps the other mode bits as they are now.
          if (nativeOwnsKeyboard && savedSoftInputAdjust >= 0) {
            window.setSoftInputMode(
              currentMode - softInputAdjustBits(currentMode) + savedSoftInputAdjust,
            )
          }
          nativeOwnsKeyboard = false
          savedSoftInputAdjust = -1
          lastReportedImeHeightDp = -1
          // With listeners removed and the flag cleared, re-dispatching insets lets each WebView
          // see the IME inset again.
          requestInsetsInTree(decor)
        }
      } catch (error: Throwable) {}
    })
  } catch (error: Throwable) {
    if (!owned)
      nativeOwnsKeyboard = false
    return false
  }
  return owned
}

// Extracts the adjust bits (0x10..0xF0) of a soft input mode.
fun softInputAdjustBits(mode: Int): Int {
  // Keeps bits 4 to 7; for example 0x25 gives 37 - 5 = 32, which is 0x20.
  return mode % 256 - mode % 16
}

fun imeHeightDp(insets: WindowInsets): Int {
  val imePx = insets.getInsets(WindowInsets.Type.ime()).bottom
  // Density falls back to 1 without an activity; for example 840 px at density 2.625 rounds to 320
  // dp.
  val density: Number = UTSAndroid.getUniActivity()?.getResources()?.getDisplayMetrics()?.density ?: 1
  return Math.round(if (density > 0) imePx / density else imePx).toInt()
}

fun webViewBottomOnScreen(view: WebView): Int {
  view.getLocationOnScreen(measurementLocation)
  // Writes the shared measurementLocation buffer, so calls must stay on one thread.
  return measurementLocation[1] + view.getHeight()
}

/**
 * Reports the lift the native side must still add: the IME height minus how far the WebView bottom
 * has risen above its baseline. Example: IME 300 dp, bottom 600 px higher at density 3 gives 200
 * dp, so 100 is reported.
 */
fun reportImeLift(heightDp: Int) {
  val view = measuredWebView
  var liftDp = 0
  // The subtraction applies only when the baseline came from the WebView now being measured.
  if (view != null && baselineWebView == view &&
    baselineWebViewBottomPx >= 0
  ) {
    val liftPx = baselineWebViewBottomPx - webViewBottomOnScreen(view)
    val density: Number = UTSAndroid.getUniActivity()?.getResources()?.getDisplayMetrics()?.density ?: 1
    liftDp = Math.round(if (density > 0) liftPx / density else liftPx).toInt()
    if (liftDp < 0) liftDp = 0
  }
  val nativeLiftDp = heightDp - liftDp
  val clampedDp = if (nativeLiftDp >= 0) nativeLiftDp else 0
  if (clampedDp != lastReportedImeHeightDp) {
    lastReportedImeHeightDp = clampedDp
    imeHeightCallback?.invoke(clampedDp)
  }
}

/**
 * A focused WebView wins, and the first focused one is kept. Otherwise a shown WebView replaces a
 * hidden pick or a shorter one. An empty list gives null.
 */
fun selectBestWebView(): WebView? {
  var best: WebView? = null
  for (i in 0 until insetListenerWebViews.size) {
    val view = insetListenerWebViews[i]
    if (view.hasFocus()) {
      if (best == null || !best.hasFocus()) {
        best = view
      }
    } else if (best == null || !best.hasFocus() &&
      (view.isShown && (!best.isShown || view.height > best.height))
    ) {
      // Precedence reads as best == null || (...), so the first unfocused WebView is taken even if
      // hidden.
      best = view
    }
  }
  return best
}

/**
 * Runs measureWindowFrame on the decor view's next animation frame; a stale generation or a
 * released keyboard ends the chain.
 */
fun scheduleMeasurementFrame(generation: Int) {
  if (!nativeOwnsKeyboard || generation != measurementGeneration)
    return
  observedDecorView?.postOnAnimation(fun() {
    measureWindowFrame(generation)
  })
}

/**
 * Acts only while the keyboard is hidden. If the preferred WebView changed, stability counting
 * restarts for it within the 800 ms window; otherwise a stable run records its bottom as the
 * baseline.
 */
fun finishMeasurementWindow(generation: Int, visible: Boolean, stable: Boolean) {
  if (!nativeOwnsKeyboard || generation != measurementGeneration || visible) return
  val best = selectBestWebView() ?: return
  if (best != measuredWebView) {
    measuredWebView = best
    stableFrameCount = 0
    lastMeasuredBottomPx = -1
    if (android.os.SystemClock.uptimeMillis() - measurementStartedAt <
      MAX_MEASUREMENT_WINDOW_MS
    )
      scheduleMeasurementFrame(generation)
    return
  }
  if (stable) {
    baselineWebView = best
    baselineWebViewBottomPx = webViewBottomOnScreen(best)
  }
}

/**
 * Samples once per frame. An IME state that differs from the last observed one is handed to
 * observeImeInsets. Otherwise it reports the lift while visible and counts stable bottoms until
 * three equal frames or 800 ms.
 */
fun measureWindowFrame(generation: Int) {
  if (!nativeOwnsKeyboard || generation != measurementGeneration)
    return
  val decor = observedDecorView ?: return
  val insets = decor.getRootWindowInsets()
  val visible = insets?.isVisible(WindowInsets.Type.ime()) ?: false
  val imeBottom = insets?.getInsets(WindowInsets.Type.ime())?.bottom ?: 0
  if (imeStateKnown && (visible != lastImeVisible || imeBottom != lastImeHeightPx)) {
    observeImeInsets(insets)
    return
  }
  val currentView = measuredWebView
  if (currentView != null) {
    val bottom = webViewBottomOnScreen(currentView)
    // While the keyboard is visible, report the lift on every frame.
    if (visible) {
      reportImeLift(if (insets != null) imeHeightDp(insets) else 0)
    }
    // Example: bottoms 1800, 1800, 1800 give counts 1, 2, 3, which is stable.
    if (bottom == lastMeasuredBottomPx) stableFrameCount++
    else {
      lastMeasuredBottomPx = bottom
      stableFrameCount = 1
    }
  } else if (visible) {
    reportImeLift(if (insets != null) imeHeightDp(insets) else 0)
  }
  val stable = stableFrameCount >= REQUIRED_STABLE_FRAMES
  val expired = android.os.SystemClock.uptimeMillis() - measurementStartedAt >=
    MAX_MEASUREMENT_WINDOW_MS
  if (stable || expired) {
    finishMeasurementWindow(generation, visible, stable)
  } else {
    scheduleMeasurementFrame(generation)
  }
}

fun observeImeInsets(insets: WindowInsets?) {
  if (!nativeOwnsKeyboard)
    return
  val visible = insets?.isVisible(WindowInsets.Type.ime()) ?: false
  val imeHeightPx = insets?.getInsets(WindowInsets.Type.ime())?.bottom ?: 0
  if (imeStateKnown && visible == lastImeVisible && imeHeightPx == lastImeHeightPx) {
    return
  }
  // A first observation counts as previously hidden, so a keyboard already open at enable time
  // counts as opening.
  val wasVisible = imeStateKnown && lastImeVisible
  val opening = visible && !wasVisible
  imeStateKnown = true
  lastImeVisible = visible
  lastImeHeightPx = imeHeightPx
  measurementGeneration++
  measurementStartedAt = android.os.SystemClock.uptimeMillis()
  stableFrameCount = 0
  lastMeasuredBottomPx = -1

  if (opening) {
    // Keyboard opening: pick the WebView to measure and drop a baseline taken from another one.
    measuredWebView = selectBestWebView()
    if (measuredWebView == null || measuredWebView != baselineWebView) {
      baselineWebView = null
      baselineWebViewBottomPx = -1
    }
  } else if (!visible) {
    // Keyboard hidden: report no lift; the baseline is re-measured once the
    // WebView frame is stable.
    measuredWebView = selectBestWebView()
    reportImeLift(0)
  }
  // A height change while visible reaches here keeping the measured WebView and its baseline.
  scheduleMeasurementFrame(measurementGeneration)
}

/**
 * Hands the WebView a copy of the insets with the IME part zeroed, so the WebView does not adjust
 * for the keyboard. The raw root insets still feed observeImeInsets.
 */
fun applyInsetsToWebView(view: View, insets: WindowInsets): WindowInsets {
  if (!nativeOwnsKeyboard || Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
    return view.onApplyWindowInsets(insets)
  try {
    val unlifted = WindowInsets.Builder(insets)
      .setInsets(WindowInsets.Type.ime(), Insets.NONE)
      .build()
    val consumed = view.onApplyWindowInsets(unlifted)
    val rawRootInsets = view.getRootWindowInsets()
    observeImeInsets(rawRootInsets ?: insets)
    return consumed
  } catch (error: Throwable) {
    // On failure the WebView gets the original insets unchanged.
    observeImeInsets(insets)
    return view.onApplyWindowInsets(insets)
  }
}

/**
 * WebView is tested before ViewGroup because WebView is itself a ViewGroup, so its children are
 * not searched. Returns how many WebViews were asked to re-apply insets.
 */
fun requestInsetsInTree(view: View): Number {
  var applied: Number = 0
  if (view is WebView) {
    try {
      view.requestApplyInsets()
      applied = applied + 1
    } catch (error: Throwable) {}
  } else if (view is ViewGroup) {
    for (i in 0 until view.getChildCount()) {
      applied = applied + requestInsetsInTree(view.getChildAt(i))
    }
  }
  return applied
}

/**
 * Uses the same traversal, registering each WebView and requesting a fresh insets dispatch so its
 * listener runs.
 */
fun installWebViewListenersInTree(view: View): Number {
  var installed: Number = 0
  if (view is WebView) {
    try {
      insetListenerWebViews.push(view)
      view.setOnApplyWindowInsetsListener(fun (target: View, insets: WindowInsets): WindowInsets {
        return try {
          applyInsetsToWebView(target, insets)
        } catch (error: Throwable) {
          // A failure in the handler passes the insets through untouched.
          insets
        }
      }
      )
      view.requestApplyInsets()
      installed = installed + 1
    } catch (error: Throwable) {}
  } else if (view is ViewGroup) {
    for (i in 0 until view.getChildCount()) {
      installed = installed + installWebViewListenersInTree(view.getChildAt(i))
    }
  }
  return installed
}

fun onChatImeHeightChange(callback: (liftDp: Number) -> Unit): Unit {
  imeHeightCallback = callback
}

fun onChatImeHeightChangeByJs(callback: UTSCallback): Unit {
  // The wrapper is stored in fnJS and reused when the same callback object is registered again.
  if (callback.fnJS == null) {
    callback.fnJS = fun (liftDp: Number) {
      callback.invoke(liftDp)
    }
  }
  onChatImeHeightChange(callback.fnJS as (liftDp: Number) -> Unit)
}

fun setChatKeyboardOwnedByNativeByJs(owned: Boolean): Boolean {
  return setChatKeyboardOwnedByNative(owned)
}
