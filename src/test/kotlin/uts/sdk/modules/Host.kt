package uts.sdk.modules

import android.app.Activity
import android.app.Application
import android.content.pm.ApplicationInfo
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.keystore.AndroidKeyStoreStandIn
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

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

	/** A JS function as the bridge hands it over: each call's first argument is kept. */
	class Calls {
		val values: MutableList<Any?> = CopyOnWriteArrayList()
		val callback = UTSCallback { args -> values.add(args.firstOrNull()) }

		/** Turns the main looper until the first call arrives, and returns its argument. */
		fun <T> first(): T {
			awaitCalls(this, 1)
			@Suppress("UNCHECKED_CAST")
			return values[0] as T
		}
	}

	fun awaitCalls(calls: Calls, count: Int) {
		val deadline = System.currentTimeMillis() + 10_000
		while (true) {
			shadowOf(Looper.getMainLooper()).idle()
			if (calls.values.size >= count) return
			check(System.currentTimeMillis() < deadline) { "no callback arrived" }
			Thread.sleep(5)
		}
	}

	fun idleMain() {
		shadowOf(Looper.getMainLooper()).idle()
	}
}
