/*
 * Reads a requested batch of UTF-8 text files from a directory inside the app's own storage. The
 * outcome goes to success or fail callbacks. readAccountTextFiles checks its arguments on the
 * calling thread and then does all file work on the "io" dispatcher. It posts the outcome back
 * through the dispatcher captured at call time, using dispatchSuccess or dispatchFailure.
 * isSafeFileName limits the names, isPrivateAppDirectory limits the directory, and the two byte
 * caps bound memory use.
 */
package uts.sdk.modules.helloAndroidAccountDataRead

import android.os.SystemClock

import io.dcloud.uts.*
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.task.UTSTaskDispatcher

import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer

import kotlin.text.Charsets

/// 单个数据文件的字节上限 16 MiB。
val MAX_FILE_BYTES: number = 16 * 1024 * 1024

/// 一次读取的文件总字节数上限。
val MAX_TOTAL_BYTES: number = 32 * 1024 * 1024

/**
 * 账号数据读取 API。
 * 只提供只读文本访问；不提供写入、删除或目录遍历能力。
 */
val readAccountTextFiles: (options: ReadAccountTextFilesOptions) -> Unit = fun(options: ReadAccountTextFilesOptions): Unit {
	// Accepts 1 to 24 names. An empty path, or a list of 0 or 25 names, fails here before any I/O.
	if (options.directoryPath.isEmpty() || numberEquals(options.fileNames.length, 0) || options.fileNames.length > 24) {
		options.fail?.invoke(readError("READ_ARGUMENT_INVALID", "账号数据读取参数无效"))
		return
	}
	for (i in 0 until options.fileNames.length.toInt()) {
		// One bad name, such as "../data_a.json", rejects the whole batch.
		if (!isSafeFileName(options.fileNames[i])) {
			options.fail?.invoke(readError("READ_ARGUMENT_INVALID", "账号数据文件名无效"))
			return
		}
	}
	// Captured before switching threads, so callbacks go back through the caller's dispatcher
	// instead of running on the io thread.
	val dispatcher: UTSTaskDispatcher = UTSAndroid.getDispatcher()
	val io = UTSAndroid.getDispatcher("io")
	io.async(fun(_: Any?): Unit {
		val startedAt = SystemClock.elapsedRealtime()
		try {
			val directory = File(options.directoryPath)
			if (!directory.exists() || !directory.isDirectory()) {
				throw UTSError("account directory unavailable")
			}
			// A directory outside the app's internal or external storage roots fails with the same
			// message as a missing directory.
			if (!isPrivateAppDirectory(directory)) {
				throw UTSError("account directory unavailable")
			}
			val canonicalDirectory = directory.canonicalFile
			val files = canonicalDirectory.listFiles() ?: throw UTSError("account directory listing unavailable")
			// 收集目录中实际存在的文件名。
			val allowedNames = UTSArray<string>()
			for (i in 0 until files.size) {
				val file = files[i]
				allowedNames.push(file.name)
			}
			val out = UTSArray<AccountTextFile>()
			var totalBytes: number = 0
			for (i in 0 until options.fileNames.length.toInt()) {
				val name = options.fileNames[i]
				// Names are matched against the directory listing, so a name absent from the
				// directory becomes a "missing" entry instead of a failure.
				if (allowedNames.indexOf(name) < 0) {
					out.push(AccountTextFile(name = name, status = "missing", text = "", size = 0))
					continue
				}
				val file = File(canonicalDirectory, name)
				// The listing and this check happen at different moments, so a file removed in
				// between fails the whole batch.
				if (!file.exists()) {
					throw UTSError("account data file existence changed")
				}
				if (!file.isFile()) {
					throw UTSError("account data path is not a file")
				}
				val size = file.length()
				// A zero-byte file counts as a failure, not as empty text.
				if (size <= 0) {
					throw UTSError("account data file is empty")
				}
				// With 12 MiB files, the first two total 24 MiB and pass, but a third would reach
				// 36 MiB and fail the batch. The 16 MiB cap also keeps size within Int for the
				// array below.
				if (size > MAX_FILE_BYTES || totalBytes + size > MAX_TOTAL_BYTES) {
					throw UTSError("account data batch is too large")
				}
				var input: FileInputStream? = null
				try {
					input = FileInputStream(file)
					val bytes = ByteArray(size.toInt())
					var offset = 0
					// Fills the buffer in chunks. A -1 ends the loop early and leaves the length
					// check below to fail, and a zero-length read throws so the loop cannot spin.
					while (offset < bytes.size) {
						val read = input.read(bytes, offset, bytes.size - offset)
						if (read < 0) break
						if (read == 0) throw UTSError("account data read made no progress")
						offset += read
					}
					input.close()
					// Setting input to null after closing tells the catch block that no stream is
					// left to close.
					input = null
					if (offset != bytes.size) {
						throw UTSError("account data read was incomplete")
					}
					// 解码后重新编码，字节数不一致说明不是有效的 UTF-8。
					val text = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
					val encoded = text.toByteArray(charset = Charsets.UTF_8)
					if (encoded.size != bytes.size) {
						throw UTSError("account data is not valid UTF-8")
					}
					out.push(AccountTextFile(name = name, status = "ok", text = text, size = size))
					// Only files read successfully add to the 32 MiB total, and missing entries
					// add nothing.
					totalBytes += size
				}
				catch (_: Throwable) {
					if (input != null) {
						try {
							input.close()
						}
						catch (_: Throwable) {
						}
					}
					throw UTSError("account data file read failed")
				}
			}
			val result = ReadAccountTextFilesResult(
				files = out,
				elapsedMs = SystemClock.elapsedRealtime() - startedAt,
			)
			dispatchSuccess(dispatcher, options, result)
		}
		catch (_: Throwable) {
			// Every failure reaches the caller as the same READ_FAILED error, and no partial file
			// list is returned.
			dispatchFailure(dispatcher, options, readError("READ_FAILED", "账号数据读取失败"))
		}
	}, null)
}

fun readError(code: string, message: string): ReadAccountTextFilesError {
	return ReadAccountTextFilesError(`code` = code, message = message)
}

/**
 * The match covers the whole name: "data_a1.json" and "data_a1.json.tmp" pass, while "data_.json"
 * and any name containing a slash fail.
 */
fun isSafeFileName(name: string): boolean {
	// 文件名须为 data_*.json，可带 .previous 或 .tmp 后缀。
	return UTSRegExp("^data_[A-Za-z0-9_]+\\.json(?:\\.previous|\\.tmp)?$", "").test(name)
}

fun dispatchSuccess(dispatcher: UTSTaskDispatcher, options: ReadAccountTextFilesOptions, result: ReadAccountTextFilesResult): Unit {
	// Runs success on the given dispatcher, not on the io thread that built the result.
	dispatcher.async(fun(_: Any?): Unit {
		options.success?.invoke(result)
	}, null)
}

fun dispatchFailure(dispatcher: UTSTaskDispatcher, options: ReadAccountTextFilesOptions, error: ReadAccountTextFilesError): Unit {
	dispatcher.async(fun(_: Any?): Unit {
		options.fail?.invoke(error)
	}, null)
}

fun isPrivateAppDirectory(directory: File): boolean {
	// Without an app context, no directory counts as private.
	val context = UTSAndroid.appContext ?: return false
	val dir = directory.canonicalPath
	val data = File(context.applicationInfo.dataDir).canonicalPath
	// Appending the separator stops a sibling such as /x/app2 from matching the root /x/app, while
	// the root itself still matches.
	if (dir == data || dir.startsWith(data + File.separator)) return true
	val external = context.getExternalFilesDir(null) ?: return false
	// 外部存储中本应用的目录（getExternalFilesDir 的上级）同样视为私有目录。
	val externalRoot = external.parentFile ?: return false
	val root = externalRoot.canonicalPath
	return dir == root || dir.startsWith(root + File.separator)
}

/**
 * 供 JS 调用的入口：转换回调后交给 readAccountTextFiles。
 */
fun readAccountTextFilesByJs(options: ReadAccountTextFilesOptionsJSONObject): Unit {
	// Wraps the JS callbacks in Kotlin lambdas, so a null JS callback is skipped when it is
	// invoked.
	readAccountTextFiles(ReadAccountTextFilesOptions(
		directoryPath = options.directoryPath,
		fileNames = options.fileNames,
		success = fun(result) {
			options.success?.invoke(result)
		},
		fail = fun(error) {
			options.fail?.invoke(error)
		},
	))
}
