// Stand-in for the app framework's runtime (io.dcloud.uts), which no registry serves. The host
// (the framework, or in tests Robolectric) hands in the application and the page's activity.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import io.dcloud.uts.task.UTSTaskDispatcher
import java.io.File
import java.util.concurrent.Executors

object UTSAndroid {
	@get:JvmName("appContextValue")
	var appContext: Context? = null

	@get:JvmName("uniActivityValue")
	var uniActivity: Activity? = null

	@Volatile
	private var ioThread: Thread? = null

	// One background worker: io tasks run one after another, in the order they were posted.
	private val ioExecutor = Executors.newSingleThreadExecutor { task ->
		Thread(task, "uts-io").also { it.isDaemon = true; ioThread = it }
	}

	private val io = object : UTSTaskDispatcher {
		override fun async(task: (Any?) -> Unit, param: Any?) {
			ioExecutor.execute { task(param) }
		}
	}

	fun getAppContext(): Context? = appContext

	fun getUniActivity(): Activity? = uniActivity

	/**
	 * "io" is the background worker. Without a name this is the calling thread's dispatcher: the io
	 * worker on that worker, otherwise the calling thread's looper, or the main one.
	 */
	fun getDispatcher(name: String? = null): UTSTaskDispatcher {
		if (name == "io" || (name == null && Thread.currentThread() === ioThread)) {
			return io
		}
		val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
		return object : UTSTaskDispatcher {
			override fun async(task: (Any?) -> Unit, param: Any?) {
				handler.post { task(param) }
			}
		}
	}

	/** "_doc/..." is the app's private documents folder, kept under its data dir. */
	fun convert2AbsFullPath(path: String): String {
		if (!path.startsWith("_doc/")) {
			return path
		}
		val documents = File(getAppContext()!!.applicationInfo.dataDir, "doc")
		documents.mkdirs()
		return documents.path + "/" + path.substring("_doc/".length)
	}
}
