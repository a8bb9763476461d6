// Stand-in for the app framework's runtime (io.dcloud.uts), which no registry serves: a dispatcher
// runs a task, with its parameter, on the thread or worker that it stands for.
package io.dcloud.uts.task

interface UTSTaskDispatcher {
	fun async(task: (Any?) -> Unit, param: Any? = null)
}
