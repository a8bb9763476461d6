package uts.sdk.modules

import android.app.Activity
import android.app.Application
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.keystore.AndroidKeyStoreStandIn
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

/**
 * The host's part, and no more: what the framework and the device do around a module call. It
 * hands the application and an activity to the UTSAndroid stand-in, registers the keystore
 * stand-in, and stands in for the JS bridge's callbacks and the main looper's turns.
 */
object Host {
	lateinit var application: Application
	lateinit var activity: Activity

	fun start() {
		AndroidKeyStoreStandIn.register()
		application = RuntimeEnvironment.getApplication()
		// A debuggable build, as during development: the version pointer's debug folder needs it.
		application.applicationInfo.flags = application.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
		activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.appContext = application
		UTSAndroid.uniActivity = activity
	}

	/** A folder inside the app's data dir, made anew. */
	fun dataFolder(name: String): File {
		val folder = File(application.applicationInfo.dataDir, name)
		folder.deleteRecursively()
		folder.mkdirs()
		return folder
	}

	/** A JS function as the bridge hands it over: each call's first argument is kept, then it throws if asked. */
	class Calls(private val thenThrow: Boolean = false) {
		val values: MutableList<Any?> = CopyOnWriteArrayList()
		val callback = UTSCallback { args -> values.add(args.firstOrNull()); check(!thenThrow) { "page script failed" } }

		/** Turns the main looper until the first call arrives, and returns its argument. */
		fun <T> first(): T {
			val deadline = System.currentTimeMillis() + 10_000
			while (true) {
				idleMain()
				@Suppress("UNCHECKED_CAST")
				if (values.isNotEmpty()) return values[0] as T
				check(System.currentTimeMillis() < deadline) { "no callback arrived" }
				Thread.sleep(5)
			}
		}
	}

	fun idleMain() {
		shadowOf(Looper.getMainLooper()).idle()
	}

	/** Lets the UI thread run its queue, layout passes and animation frames. */
	fun settle() {
		repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
	}

	/** Makes a call from a thread of its own, as the JS bridge calls modules off the UI thread. */
	fun <T> fromJs(call: () -> T): T {
		val result = arrayOfNulls<Any>(1)
		val failure = arrayOfNulls<Throwable>(1)
		val thread = Thread { try { result[0] = call() } catch (error: Throwable) { failure[0] = error } }
		thread.start()
		thread.join()
		failure[0]?.let { throw it }
		@Suppress("UNCHECKED_CAST")
		return result[0] as T
	}

	/** A small solid-colour PNG that the app ships, as a file path. */
	fun png(name: String, rgb: Int): String {
		val image = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)
		for (x in 0 until 8) for (y in 0 until 8) image.setRGB(x, y, rgb)
		val file = File(application.filesDir, "$name.png")
		ImageIO.write(image, "png", file)
		return file.path
	}

	/** Every view under root, root first. */
	fun views(root: View): List<View> =
		listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

	/** A finger put down and lifted at (x, y) of the view, moving through the points between. */
	fun touch(view: View, vararg points: Pair<Float, Float>) {
		val time = SystemClock.uptimeMillis()
		points.forEachIndexed { index, (x, y) ->
			val action = when (index) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
			val event = MotionEvent.obtain(time, time + index, action, x, y, 0)
			view.dispatchTouchEvent(event)
			event.recycle()
		}
		idleMain()
	}
}
