/*
 * Bridges four kinds of request from the UTS and JS layer to MainDataVersionPointerNative:
 * capability probe, batch read, batch prepare and pointer replacement. Each request is validated
 * first, and each native result is mapped into this module's result types. The sync and async
 * entry points catch Throwable and report failures as result objects with ok or available set to
 * false and a code such as INVALID_ARGUMENT, NATIVE_RESULT_MISSING, READ_FAILED or WRITE_FAILED.
 * The async read and prepare capture the caller's dispatcher, run the native call on the "io"
 * dispatcher, and post the result back to the captured dispatcher. A per-call AtomicBoolean,
 * checked by deliverReadResult and deliverPrepareResult, lets at most one result reach the
 * callback however many failure paths fire.
 */
package uts.sdk.modules.helloMainDataVersionPointer

import android.os.SystemClock
import android.util.Log
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.compareTo
import io.dcloud.uts.numberEquals
import io.dcloud.uts.task.UTSTaskDispatcher
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Tag for every line written by nativeLog and nativeLogError, so all of this module's events can
 * be filtered together.
 */
val NATIVE_LOG_TAG = "XK-MDV"

/**
 * Writes an info line of the form "<event> thread=<name> <details>". The trailing space and
 * details are dropped when details is empty. Any Throwable from logging is swallowed, so a log
 * call inside a caller's try block cannot start a new failure path.
 */
fun nativeLog(event: String, details: String = ""): Unit {
	try {
		val suffix: String = if (details.length > 0) " " + details else ""
		Log.i(NATIVE_LOG_TAG, event + ' ' + "thread=" + Thread.currentThread().name + suffix)
	} catch (ignored: Throwable) {}
}

/**
 * Logs at error level but records only the error's type, taken as the text before the first colon.
 * "java.io.IOException: No space left" yields errorType=java.io.IOException. A string with no
 * colon, or one that starts with a colon, yields "caught". The rest of the error text is never
 * written.
 */
fun nativeLogError(event: String, error: String, details: String = ""): Unit {
	try {
		val suffix: String = if (details.length > 0) " " + details else ""
		var errorType = "caught"
		val separator = error.indexOf(':')
		if (separator > 0) {
			errorType = error.substring(0, separator)
		}
		Log.e(NATIVE_LOG_TAG, event + ' ' + "thread=" + Thread.currentThread().name + suffix + ' ' + "errorType=" + errorType)
	} catch (ignored: Throwable) {}
}

/**
 * Builds the pointer commit result; it is used both for local failures and, through
 * pointerCommitResult, for mapped native results.
 */
fun commitResult(ok: Boolean, status: String, code: String, message: String): MainDataPointerCommitResult {
	return MainDataPointerCommitResult(
		ok = ok,
		status = status,
		code = code,
		message = message,
	)
}

/**
 * Copies a native pointer result field for field into the commit result type.
 */
fun pointerCommitResult(value: MainDataVersionPointerNativeResult): MainDataPointerCommitResult {
	return commitResult(
		ok = value.ok,
		status = value.status,
		code = value.code,
		message = value.message,
	)
}

/**
 * Copies one native file entry, including its digest and per-file status, into the module's file
 * type.
 */
fun batchReadFileResult(value: MainDataVersionNativeBatchReadFileResult): MainDataVersionBatchReadFile {
	return MainDataVersionBatchReadFile(
		key = value.key,
		status = value.status,
		text = value.text,
		code = value.code,
		message = value.message,
		digest = value.digest,
	)
}

/**
 * Maps each native file entry, in order, into a new UTSArray, so files keep the native index
 * order; an empty native list yields an empty array.
 */
fun batchReadResult(value: MainDataVersionNativeBatchReadResult): MainDataVersionBatchReadResult {
	val files = UTSArray<MainDataVersionBatchReadFile>()
	for (index in value.files.indices) {
		files.push(batchReadFileResult(value.files[index]))
	}
	return MainDataVersionBatchReadResult(
		ok = value.ok,
		status = value.status,
		code = value.code,
		source = value.source,
		generation = value.generation,
		pointerText = value.pointerText,
		files = files,
		failedKey = value.failedKey,
		stage = value.stage,
		message = value.message,
	)
}

/**
 * Field-for-field copy of a native prepare result, keeping failedKey and stage so callers can see
 * where preparation stopped.
 */
fun batchPrepareResult(value: MainDataVersionNativeBatchPrepareResult): MainDataVersionBatchPrepareResult {
	return MainDataVersionBatchPrepareResult(
		ok = value.ok,
		status = value.status,
		code = value.code,
		failedKey = value.failedKey,
		stage = value.stage,
		message = value.message,
	)
}

/**
 * Field-for-field copy of a native probe result.
 */
fun batchProbeResult(value: MainDataVersionNativeBatchProbeResult): MainDataVersionBatchProbeResult {
	return MainDataVersionBatchProbeResult(
		available = value.available,
		code = value.code,
		message = value.message,
	)
}

/**
 * Resolves the app's _doc/ folder, or a dedicated subfolder when debugDirectory is true, to an
 * absolute path. Each entry point passes this root to native code together with the same
 * debugDirectory flag.
 */
fun nativeRoot(debugDirectory: Boolean): String {
	if (debugDirectory) {
		return UTSAndroid.convert2AbsFullPath("_doc/main-data-version-pointer-debug/")
	}
	return UTSAndroid.convert2AbsFullPath("_doc/")
}

/**
 * Returns "" when the request is acceptable and "INVALID_ARGUMENT" otherwise, and callers test the
 * string's length. Token and id must be non-empty, and source must be exactly "current" or
 * "recovery". expectedGeneration may be null or empty, but otherwise must be exactly 20 digits:
 * "00000000000000000042" passes, while "42" or a 21-digit string fails.
 */
fun validateBatchReadRequest(options: MainDataVersionBatchReadRequest): String {
	if (options.accountToken.length == 0 || options.accountId.length == 0) {
		return "INVALID_ARGUMENT"
	}
	if (options.source != "current" && options.source != "recovery") {
		return "INVALID_ARGUMENT"
	}
	val expectedGeneration: String? = options.expectedGeneration
	if (expectedGeneration != null) {
		if (expectedGeneration.length > 0 && !UTSRegExp("^\\d{20}$", "").test(expectedGeneration)) {
			return "INVALID_ARGUMENT"
		}
	}
	return ""
}

/**
 * Uses the same "" or "INVALID_ARGUMENT" contract as the read validator, checked in three passes:
 * required fields and generation format, then each entry, then the manifest and the two pointer
 * texts. Both generations must be exactly 20 digits, and there must be between 1 and 7 entries
 * inclusive.
 */
fun validateBatchPrepareRequest(options: MainDataVersionBatchPrepareRequest): String {
	if (options.accountToken.length == 0 ||
		options.accountId.length == 0 ||
		!UTSRegExp("^\\d{20}$", "").test(options.baseGeneration) ||
		!UTSRegExp("^\\d{20}$", "").test(options.generation) ||
		numberEquals(options.entries.length, 0) ||
		options.entries.length > 7 ||
		options.manifestText.length == 0 ||
		options.candidatePointerText.length == 0 ||
		options.recoveryPointerText.length == 0) {
		return "INVALID_ARGUMENT"
	}
	var index = 0
	while (index < options.entries.length) {
		val entry = options.entries[index]
		// Each entry's expectedBytes must equal the UTF-8 size of its text, not its character
		// count: text "é" has length 1 but needs expectedBytes 2. The loop stops at the first bad
		// entry.
		if (entry.key.length == 0 ||
			entry.text.length == 0 ||
			entry.expectedBytes <= 0 ||
			!numberEquals(utf8Bytes(entry.text), entry.expectedBytes)) {
			return "INVALID_ARGUMENT"
		}
		index += 1
	}
	// The manifest, candidate pointer and recovery pointer texts each get the same check as the
	// entries: a positive count that exactly matches the UTF-8 size.
	if (options.manifestExpectedBytes <= 0 ||
		!numberEquals(utf8Bytes(options.manifestText), options.manifestExpectedBytes) ||
		options.candidatePointerExpectedBytes <= 0 ||
		!numberEquals(utf8Bytes(options.candidatePointerText), options.candidatePointerExpectedBytes) ||
		options.recoveryPointerExpectedBytes <= 0 ||
		!numberEquals(utf8Bytes(options.recoveryPointerText), options.recoveryPointerExpectedBytes)) {
		return "INVALID_ARGUMENT"
	}
	return ""
}

/**
 * Counts the bytes of the UTF-8 encoding, which is what every expected-byte check compares
 * against; "ab中" gives 1 + 1 + 3 = 5.
 */
fun utf8Bytes(text: String): Number {
	return text.encodeToByteArray().size
}

/**
 * Builds a failed read result with empty generation, pointerText and files, so every failure has
 * the same shape. stage defaults to "arguments" for validation errors; the null-result, exception
 * and dispatch paths pass their own stage.
 */
fun invalidReadResult(source: String, code: String, message: String, stage: String = "arguments"): MainDataVersionBatchReadResult {
	return MainDataVersionBatchReadResult(
		ok = false,
		status = "failed",
		code = code,
		source = source,
		generation = "",
		pointerText = "",
		files = UTSArray<MainDataVersionBatchReadFile>(),
		failedKey = "",
		stage = stage,
		message = message,
	)
}

/**
 * Builds a failed prepare result with stage "arguments" and a fixed message. The null-result,
 * exception and dispatch paths reuse it and then overwrite stage and message.
 */
fun invalidPrepareResult(code: String): MainDataVersionBatchPrepareResult {
	return MainDataVersionBatchPrepareResult(
		ok = false,
		status = "failed",
		code = code,
		failedKey = "",
		stage = "arguments",
		message = "批量准备参数无效",
	)
}


/**
 * Hands a read result to the callback at most once per delivered flag. The first
 * compareAndSet(false, true) wins, and every later call returns silently, whatever thread or
 * failure path it comes from. An exception thrown by the callback is logged and swallowed, so it
 * cannot escape into a dispatcher task or the io thread.
 */
private fun deliverReadResult(
	callback: (MainDataVersionBatchReadResult) -> Unit,
	delivered: AtomicBoolean,
	startedAt: Long,
	result: MainDataVersionBatchReadResult,
): Unit {
	if (!delivered.compareAndSet(false, true)) {
		return
	}
	// elapsedMs is measured from the entry point's startedAt, so it includes the io hop and the
	// wait for the caller's dispatcher.
	try { nativeLog(
		"uts-read-callback-invoke",
		"source=" + result.source +
			' ' + "ok=" + result.ok +
			' ' + "code=" + result.code +
			' ' + "stage=" + result.stage +
			' ' + "elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt)
	) } catch (ignored: Throwable) {}
	try {
		callback.invoke(result)
	} catch (e: Throwable) {
		try { nativeLogError("uts-read-callback-exception", "" + e, "source=" + result.source) } catch (ignored: Throwable) {}
	}
}

/**
 * Turns a failure seen after validation into a READ_FAILED result. It posts that result to the
 * dispatcher captured at submit, or to UTSAndroid.getDispatcher() when none was captured. If
 * posting throws, the result is delivered on the current thread instead. Because delivery goes
 * through the shared flag, the callback is not reached again if a result already went out.
 */
private fun failReadOnCallerThread(
	source: String,
	dispatcher: UTSTaskDispatcher?,
	callback: (MainDataVersionBatchReadResult) -> Unit,
	delivered: AtomicBoolean,
	startedAt: Long,
	stage: String,
	error: String,
): Unit {
	val result = invalidReadResult(
		source = source,
		code = "READ_FAILED",
		message = "Native asynchronous batch read failed",
		stage = stage,
	)
	// Replaces the constructor's message with "native-read-" plus the stage, for example
	// "native-read-native-read-exception"; the error string goes only to the log.
	result.message = "native-read-" + stage
	try { nativeLogError("uts-read-failure-deliver", error, "source=" + source + ' ' + "stage=" + stage) } catch (ignored: Throwable) {}
	try {
		val target = dispatcher ?: UTSAndroid.getDispatcher()
		try { nativeLog("uts-read-callback-post", "source=" + source + ' ' + "stage=" + stage) } catch (ignored: Throwable) {}
		// The posted task still goes through deliverReadResult, so if another path delivers first,
		// this post does nothing when it runs.
		target.async({
			try { nativeLog("uts-read-callback-run", "source=" + source + ' ' + "stage=" + stage) } catch (ignored: Throwable) {}
			deliverReadResult(callback, delivered, startedAt, result)
		}, null)
	} catch (postError: Throwable) {
		try { nativeLogError("uts-read-callback-post-exception", "" + postError, "source=" + source + ' ' + "stage=" + stage) } catch (ignored: Throwable) {}
		deliverReadResult(callback, delivered, startedAt, result)
	}
}

/**
 * Prepare counterpart of deliverReadResult, with the same once-only flag and swallowed callback
 * exceptions; it also logs failedKey.
 */
private fun deliverPrepareResult(
	callback: (MainDataVersionBatchPrepareResult) -> Unit,
	delivered: AtomicBoolean,
	startedAt: Long,
	result: MainDataVersionBatchPrepareResult,
): Unit {
	if (!delivered.compareAndSet(false, true)) {
		return
	}
	try { nativeLog(
		"uts-prepare-callback-invoke",
		"ok=" + result.ok +
			' ' + "code=" + result.code +
			' ' + "stage=" + result.stage +
			' ' + "failedKey=" + result.failedKey +
			' ' + "elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt)
	) } catch (ignored: Throwable) {}
	try {
		callback.invoke(result)
	} catch (e: Throwable) {
		try { nativeLogError("uts-prepare-callback-exception", "" + e, "stage=" + result.stage) } catch (ignored: Throwable) {}
	}
}

/**
 * Prepare counterpart of failReadOnCallerThread. The result carries code WRITE_FAILED, the given
 * stage and the message "native-prepare-" plus the stage. It is posted to the captured dispatcher,
 * or to the current one when none was captured, and delivered directly if posting throws.
 */
private fun failPrepareOnCallerThread(
	dispatcher: UTSTaskDispatcher?,
	callback: (MainDataVersionBatchPrepareResult) -> Unit,
	delivered: AtomicBoolean,
	startedAt: Long,
	stage: String,
	error: String,
): Unit {
	val result = invalidPrepareResult("WRITE_FAILED")
	result.stage = stage
	result.message = "native-prepare-" + stage
	try { nativeLogError("uts-prepare-failure-deliver", error, "stage=" + stage) } catch (ignored: Throwable) {}
	try {
		val target = dispatcher ?: UTSAndroid.getDispatcher()
		try { nativeLog("uts-prepare-callback-post", "stage=" + stage) } catch (ignored: Throwable) {}
		target.async({
			try { nativeLog("uts-prepare-callback-run", "stage=" + stage) } catch (ignored: Throwable) {}
			deliverPrepareResult(callback, delivered, startedAt, result)
		}, null)
	} catch (postError: Throwable) {
		try { nativeLogError("uts-prepare-callback-post-exception", "" + postError, "stage=" + stage) } catch (ignored: Throwable) {}
		// The terminal prepare result is still delivered synchronously as a last resort.
		deliverPrepareResult(callback, delivered, startedAt, result)
	}
}

// MARK: - 设备能力批量通道探测

val probeVersionBatchSync = fun(options: MainDataVersionBatchProbeRequest): MainDataVersionBatchProbeResult {
	// Runs the probe on the caller's thread. An empty token or id is rejected before any native
	// call. A null native result maps to NATIVE_RESULT_MISSING, and any Throwable maps to
	// PROBE_FAILED with the exception text in the message. Every failure returns available=false.
	val startedAt = SystemClock.elapsedRealtime()
	try {
		nativeLog(
			"uts-probe-enter",
			"debugDirectory=" + (options.debugDirectory == true),
		)
		if (options.accountToken.length == 0 || options.accountId.length == 0) {
			nativeLog(
				"uts-probe-result",
				"available=false" +
					' ' + "code=INVALID_ARGUMENT" +
					' ' + "elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt),
			)
			return MainDataVersionBatchProbeResult(
				available = false,
				code = "INVALID_ARGUMENT",
				message = "批量通道参数无效",
			)
		}
		// A null debugDirectory counts as false, and this one value feeds both the root folder and
		// the flag passed to native code, so the two always agree.
		val debugDirectory = options.debugDirectory == true
		val root = nativeRoot(debugDirectory)
		val protocolResult: MainDataVersionNativeBatchProbeResult? = MainDataVersionPointerNative.probeBatch(
			root,
			options.accountToken,
			options.accountId,
			debugDirectory,
		)
		if (protocolResult == null) {
			return MainDataVersionBatchProbeResult(
				available = false,
				code = "NATIVE_RESULT_MISSING",
				message = "native-probe-null-result",
			)
		}
		val result = batchProbeResult(protocolResult)
		nativeLog("uts-probe-result",
			"available=" + result.available +
				' ' + "code=" + result.code +
				' ' + "elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt))
		return result
	} catch (e: Throwable) {
		nativeLogError("uts-probe-exception", "" + e, "elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt))
		return MainDataVersionBatchProbeResult(
			available = false,
			code = "PROBE_FAILED",
			message = "Native batch capability probe failed: " + e,
		)
	}
}

// MARK: - 受保护主数据批量读取

val readVersionBatchSync = fun(options: MainDataVersionBatchReadRequest): MainDataVersionBatchReadResult {
	// Runs the batch read on the caller's thread. Invalid arguments return INVALID_ARGUMENT with
	// stage "arguments". A null native result returns NATIVE_RESULT_MISSING. Any Throwable returns
	// READ_FAILED with stage native-read-exception.
	val startedAt = SystemClock.elapsedRealtime()
	try {
		nativeLog("uts-read-sync-enter", "source=" + options.source)
		val argumentError = validateBatchReadRequest(options)
		if (argumentError.length > 0) {
			nativeLog(
				"uts-read-sync-result",
				"source=" + options.source +
					' ' + "ok=false" +
					' ' + "code=" + argumentError +
					' ' + "stage=arguments" +
					' ' + "elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt),
			)
			return invalidReadResult(options.source, argumentError, "批量读取参数无效")
		}
		val debugDirectory = options.debugDirectory == true
		val root = nativeRoot(debugDirectory)
		// Native code receives "" for an absent expectedGeneration or reuseKeysText, the same
		// empty value the validator accepts.
		val expectedGeneration = options.expectedGeneration ?: ""
		val reuseKeys = options.reuseKeysText ?: ""
		val protocolResult: MainDataVersionNativeBatchReadResult? = MainDataVersionPointerNative.readVersionBatch(
			root,
			options.accountToken,
			options.accountId,
			options.source,
			expectedGeneration,
			debugDirectory,
			reuseKeys,
		)
		if (protocolResult == null) {
			return invalidReadResult(
				options.source,
				"NATIVE_RESULT_MISSING",
				"native-read-null-result",
				stage = "native-read-null-result",
			)
		}
		val result = batchReadResult(protocolResult)
		nativeLog("uts-read-sync-result",
			"source=" + options.source +
				' ' + "ok=" + result.ok +
				' ' + "code=" + result.code +
				' ' + "stage=" + result.stage +
				' ' + "fileCount=" + result.files.length.toString() +
				' ' + "elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt))
		return result
	} catch (e: Throwable) {
		nativeLogError("uts-read-sync-exception", "" + e, "source=" + options.source + ' ' + "elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt))
		return invalidReadResult(
			options.source,
			"READ_FAILED",
			"Native batch read failed: " + e,
			stage = "native-read-exception",
		)
	}
}

/**
 * Async batch read in which every outcome goes through one AtomicBoolean, so the callback fires at
 * most once. Validation errors and a missing caller dispatcher are delivered synchronously on the
 * calling thread. Otherwise the native read runs on the "io" dispatcher and its result is posted
 * back to the dispatcher captured here. Later failures route through failReadOnCallerThread.
 */
val readVersionBatchAsync = fun(options: MainDataVersionBatchReadRequest, callback: (MainDataVersionBatchReadResult) -> Unit): Unit {
	val startedAt = SystemClock.elapsedRealtime()
	val delivered = AtomicBoolean(false)
	// Declared before the try so that both the outer catch and the io task can route failures back
	// to the caller's dispatcher; it stays null until captured.
	var dispatcherAtSubmit: UTSTaskDispatcher? = null
	// Starts as "current" so the outer catch has a source to report even when reading
	// options.source throws.
	var source: String = "current"
	try {
		source = options.source
		nativeLog("uts-read-async-enter", "source=" + source)
		val argumentError = validateBatchReadRequest(options)
		if (argumentError.length > 0) {
			deliverReadResult(
				callback,
				delivered,
				startedAt,
				invalidReadResult(options.source, argumentError, "批量读取参数无效"),
			)
			return
		}
		val debugDirectory = options.debugDirectory == true
		val root = nativeRoot(debugDirectory)
		val expectedGeneration = options.expectedGeneration ?: ""
		
		// Captured on the calling thread before the hop to io, so the io task knows where to post
		// the callback.
		dispatcherAtSubmit = UTSAndroid.getDispatcher()
		nativeLog("uts-read-dispatcher-captured",
			"source=" + options.source +
				' ' + "available=" + (dispatcherAtSubmit != null))
		if (dispatcherAtSubmit == null) {
			deliverReadResult(
				callback,
				delivered,
				startedAt,
				invalidReadResult(
					options.source,
					"NATIVE_CALLBACK_MISSING",
					"native-read-callback-missing",
					stage = "native-read-callback-missing",
				),
			)
			return
		}
		nativeLog("uts-read-io-post", "source=" + options.source)
		// root, expectedGeneration and debugDirectory are computed on the calling thread and
		// captured by this task; only the native call and the mapping run on io.
		UTSAndroid.getDispatcher("io").async({
			try {
				nativeLog("uts-read-native-enter", "source=" + options.source)
				val protocolResult: MainDataVersionNativeBatchReadResult? = MainDataVersionPointerNative.readVersionBatch(
					root,
					options.accountToken,
					options.accountId,
					options.source,
					expectedGeneration,
					debugDirectory,
					options.reuseKeysText ?: "",
				)
				// The null branch hands off to failReadOnCallerThread and leaves the task with
				// return@async, so result only ever holds a mapped native result.
				val result = if (protocolResult == null) {
					failReadOnCallerThread(
						source,
						dispatcherAtSubmit,
						callback,
						delivered,
						startedAt,
						"native-read-null-result",
						"Native batch read returned null",
					)
					return@async
				} else {
					val mapped = batchReadResult(protocolResult)
					nativeLog("uts-read-native-return",
						"source=" + mapped.source +
							' ' + "ok=" + mapped.ok +
							' ' + "code=" + mapped.code +
							' ' + "stage=" + mapped.stage +
							' ' + "fileCount=" + mapped.files.length.toString() +
							' ' + "elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt))
					mapped
				}
				// If posting back throws, a READ_FAILED result with stage
				// native-read-callback-dispatch is delivered directly on the io thread.
				try {
					nativeLog("uts-read-callback-post", "source=" + options.source + ' ' + "code=" + result.code)
					// The !! holds because a null dispatcher returned before the io task was
					// posted.
					dispatcherAtSubmit!!.async({
						nativeLog("uts-read-callback-run", "source=" + options.source + ' ' + "code=" + result.code)
						deliverReadResult(callback, delivered, startedAt, result)
					}, null)
					nativeLog("uts-read-callback-posted", "source=" + options.source)
				} catch (dispatchError: Throwable) {
					nativeLogError("uts-read-callback-post-exception", "" + dispatchError, "source=" + options.source)
					deliverReadResult(
						callback,
						delivered,
						startedAt,
						invalidReadResult(
							options.source,
							"READ_FAILED",
							"Callback dispatch failed",
							stage = "native-read-callback-dispatch",
						),
					)
				}
			} catch (e: Throwable) {
				// Catches anything thrown while reading or mapping. If the callback already got a
				// result, the delivered flag makes this delivery a no-op.
				failReadOnCallerThread(
					source,
					dispatcherAtSubmit,
					callback,
					delivered,
					startedAt,
					"native-read-exception",
					"" + e,
				)
			}
		}, null)
	} catch (e: Throwable) {
		// Reached when validation, root resolution or posting to io throws. source holds the last
		// value assigned, which is "current" if options.source was never read.
		failReadOnCallerThread(source, dispatcherAtSubmit, callback, delivered, startedAt, "native-read-dispatch", "" + e)
	}
}

// MARK: - 受保护主数据启动批量准备

val prepareVersionBatchSync = fun(options: MainDataVersionBatchPrepareRequest): MainDataVersionBatchPrepareResult {
	// Runs the batch prepare on the caller's thread. Invalid arguments return INVALID_ARGUMENT
	// without a result log line. A null native result returns NATIVE_RESULT_MISSING with stage and
	// message native-prepare-null-result. Any Throwable returns WRITE_FAILED with stage
	// native-prepare-exception and a fixed message; the exception text goes only to the log.
	val startedAt = SystemClock.elapsedRealtime()
	try {
		nativeLog("uts-prepare-sync-enter", "entryCount=" + options.entries.length.toString())
		val argumentError = validateBatchPrepareRequest(options)
		if (argumentError.length > 0) {
			return invalidPrepareResult(argumentError)
		}
		val debugDirectory = options.debugDirectory == true
		val root = nativeRoot(debugDirectory)
		// Entries reach native code as a single JSON string rather than as objects.
		val entriesJson = JSON.stringify(options.entries)
		// The byte counts become Int for the native call; validation has already matched them to
		// the texts' UTF-8 sizes.
		val manifestExpectedBytes = options.manifestExpectedBytes.toInt()
		val candidatePointerExpectedBytes = options.candidatePointerExpectedBytes.toInt()
		val recoveryPointerExpectedBytes = options.recoveryPointerExpectedBytes.toInt()
		// An absent debugBarrierStage is passed as "".
		val debugBarrierStage = options.debugBarrierStage ?: ""
		val protocolResult: MainDataVersionNativeBatchPrepareResult? = MainDataVersionPointerNative.prepareVersionBatch(
			root,
			options.accountToken,
			options.accountId,
			options.baseGeneration,
			options.generation,
			entriesJson,
			options.manifestText,
			manifestExpectedBytes,
			options.candidatePointerText,
			candidatePointerExpectedBytes,
			options.recoveryPointerText,
			recoveryPointerExpectedBytes,
			debugDirectory,
			debugBarrierStage,
		)
		if (protocolResult == null) {
			val result = invalidPrepareResult("NATIVE_RESULT_MISSING")
			result.stage = "native-prepare-null-result"
			result.message = "native-prepare-null-result"
			return result
		}
		val result = batchPrepareResult(protocolResult)
		nativeLog("uts-prepare-sync-result",
			"ok=" + result.ok +
				' ' + "code=" + result.code +
				' ' + "stage=" + result.stage +
				' ' + "failedKey=" + result.failedKey +
				' ' + "elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt))
		return result
	} catch (e: Throwable) {
		nativeLogError("uts-prepare-sync-exception", "" + e, "elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt))
		val result = invalidPrepareResult("WRITE_FAILED")
		result.stage = "native-prepare-exception"
		result.message = "Native batch preparation failed"
		return result
	}
}

/**
 * Async batch prepare with the same shape as readVersionBatchAsync. Validation errors and a
 * missing caller dispatcher are delivered on the calling thread. The native call runs on the "io"
 * dispatcher, and its result is posted back to the dispatcher captured before the hop. One
 * AtomicBoolean limits the callback to a single call.
 */
val prepareVersionBatchAsync = fun(options: MainDataVersionBatchPrepareRequest, callback: (MainDataVersionBatchPrepareResult) -> Unit): Unit {
	val startedAt = SystemClock.elapsedRealtime()
	val delivered = AtomicBoolean(false)
	var dispatcherAtSubmit: UTSTaskDispatcher? = null
	try {
		nativeLog("uts-prepare-async-enter", "entryCount=" + options.entries.length.toString())
		val argumentError = validateBatchPrepareRequest(options)
		if (argumentError.length > 0) {
			deliverPrepareResult(
				callback,
				delivered,
				startedAt,
				invalidPrepareResult(argumentError),
			)
			return
		}
		val debugDirectory = options.debugDirectory == true
		val root = nativeRoot(debugDirectory)
		// The entries JSON and the Int byte counts are prepared before dispatch, so an error here
		// lands in the outer catch with stage native-prepare-dispatch instead of on io.
		val entriesJson = JSON.stringify(options.entries)
		val manifestExpectedBytes = options.manifestExpectedBytes.toInt()
		val candidatePointerExpectedBytes = options.candidatePointerExpectedBytes.toInt()
		val recoveryPointerExpectedBytes = options.recoveryPointerExpectedBytes.toInt()
		val debugBarrierStage = options.debugBarrierStage ?: ""
		
		dispatcherAtSubmit = UTSAndroid.getDispatcher()
		nativeLog("uts-prepare-dispatcher-captured", "available=" + (dispatcherAtSubmit != null))
		if (dispatcherAtSubmit == null) {
			val result = invalidPrepareResult("NATIVE_CALLBACK_MISSING")
			result.stage = "native-prepare-callback-missing"
			result.message = "native-prepare-callback-missing"
			deliverPrepareResult(callback, delivered, startedAt, result)
			return
		}
		nativeLog("uts-prepare-io-post", "entryCount=" + options.entries.length.toString())
		UTSAndroid.getDispatcher("io").async({
			// Both the null branch and the catch hand off to failPrepareOnCallerThread and leave
			// the task with return@async. The code after this block therefore only runs with a
			// mapped native result.
			val result = try {
				nativeLog("uts-prepare-native-enter", "entryCount=" + options.entries.length.toString())
				val protocolResult: MainDataVersionNativeBatchPrepareResult? = MainDataVersionPointerNative.prepareVersionBatch(
					root,
					options.accountToken,
					options.accountId,
					options.baseGeneration,
					options.generation,
					entriesJson,
					options.manifestText,
					manifestExpectedBytes,
					options.candidatePointerText,
					candidatePointerExpectedBytes,
					options.recoveryPointerText,
					recoveryPointerExpectedBytes,
					debugDirectory,
					debugBarrierStage,
				)
				if (protocolResult == null) {
					failPrepareOnCallerThread(
						dispatcherAtSubmit,
						callback,
						delivered,
						startedAt,
						"native-prepare-null-result",
						"Native batch preparation returned null",
					)
					return@async
				} else {
					val mapped = batchPrepareResult(protocolResult)
					nativeLog("uts-prepare-native-return",
						"ok=" + mapped.ok +
							' ' + "code=" + mapped.code +
							' ' + "stage=" + mapped.stage +
							' ' + "failedKey=" + mapped.failedKey +
							' ' + "elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt))
					mapped
				}
			} catch (e: Throwable) {
				failPrepareOnCallerThread(
					dispatcherAtSubmit,
					callback,
					delivered,
					startedAt,
					"native-prepare-exception",
					"" + e,
				)
				return@async
			}
			try {
				nativeLog("uts-prepare-callback-post", "code=" + result.code + ' ' + "stage=" + result.stage)
				// The !! holds because a null dispatcher returned before the io task was posted.
				dispatcherAtSubmit!!.async({
					nativeLog("uts-prepare-callback-run", "code=" + result.code + ' ' + "stage=" + result.stage)
					deliverPrepareResult(callback, delivered, startedAt, result)
				}, null)
				nativeLog("uts-prepare-callback-posted", "stage=" + result.stage)
			} catch (dispatchError: Throwable) {
				// If posting back throws, a WRITE_FAILED result with stage
				// native-prepare-callback-dispatch is delivered directly on the io thread. If that
				// delivery itself throws, failPrepareOnCallerThread tries again, and the flag
				// still limits the callback to one call.
				try {
					nativeLogError("uts-prepare-callback-post-exception", "" + dispatchError, "stage=native-prepare-callback-dispatch")
					val dispatchFailure = invalidPrepareResult("WRITE_FAILED")
					dispatchFailure.stage = "native-prepare-callback-dispatch"
					dispatchFailure.message = "Callback dispatcher could not accept the result"
					deliverPrepareResult(callback, delivered, startedAt, dispatchFailure)
				} catch (e: Throwable) {
					failPrepareOnCallerThread(
						dispatcherAtSubmit,
						callback,
						delivered,
						startedAt,
						"native-prepare-exception",
						"" + e,
					)
				}
			}
		}, null)
	} catch (e: Throwable) {
		// Reached when validation, JSON serialisation, root resolution or posting to io throws.
		failPrepareOnCallerThread(dispatcherAtSubmit, callback, delivered, startedAt, "native-prepare-dispatch", "" + e)
	}
}

// MARK: - JS 适配封装

fun probeVersionBatchSyncByJs(options: MainDataVersionBatchProbeRequestJSONObject): MainDataVersionBatchProbeResult {
	// Copies the JSON-object request into the typed request and calls the sync probe; the ByJs
	// read and prepare functions do the same for their requests.
	return probeVersionBatchSync(MainDataVersionBatchProbeRequest(
		accountToken = options.accountToken,
		accountId = options.accountId,
		debugDirectory = options.debugDirectory,
	))
}

fun readVersionBatchSyncByJs(options: MainDataVersionBatchReadRequestJSONObject): MainDataVersionBatchReadResult {
	return readVersionBatchSync(MainDataVersionBatchReadRequest(
		accountToken = options.accountToken,
		accountId = options.accountId,
		source = options.source,
		debugDirectory = options.debugDirectory,
		expectedGeneration = options.expectedGeneration,
		reuseKeysText = options.reuseKeysText,
	))
}

fun readVersionBatchAsyncByJs(options: MainDataVersionBatchReadRequestJSONObject, callback: UTSCallback) {
	val request = MainDataVersionBatchReadRequest(
		accountToken = options.accountToken,
		accountId = options.accountId,
		source = options.source,
		debugDirectory = options.debugDirectory,
		expectedGeneration = options.expectedGeneration,
		reuseKeysText = options.reuseKeysText,
	)
	// fnJS is filled only when empty, so a UTSCallback that already holds a function keeps it, and
	// that function receives the result.
	if (callback.fnJS == null) {
		callback.fnJS = { result: MainDataVersionBatchReadResult -> callback.invoke(result) }
	}
	// Every outcome of readVersionBatchAsync reaches JS through this function, including
	// validation errors delivered synchronously.
	@Suppress("UNCHECKED_CAST")
	readVersionBatchAsync(request, callback.fnJS as (MainDataVersionBatchReadResult) -> Unit)
}

fun prepareVersionBatchSyncByJs(options: MainDataVersionBatchPrepareRequestJSONObject): MainDataVersionBatchPrepareResult {
	return prepareVersionBatchSync(MainDataVersionBatchPrepareRequest(
		accountToken = options.accountToken,
		accountId = options.accountId,
		debugDirectory = options.debugDirectory,
		baseGeneration = options.baseGeneration,
		generation = options.generation,
		entries = options.entries,
		manifestText = options.manifestText,
		manifestExpectedBytes = options.manifestExpectedBytes,
		candidatePointerText = options.candidatePointerText,
		candidatePointerExpectedBytes = options.candidatePointerExpectedBytes,
		recoveryPointerText = options.recoveryPointerText,
		recoveryPointerExpectedBytes = options.recoveryPointerExpectedBytes,
		debugBarrierStage = options.debugBarrierStage,
	))
}

fun prepareVersionBatchAsyncByJs(options: MainDataVersionBatchPrepareRequestJSONObject, callback: UTSCallback) {
	val request = MainDataVersionBatchPrepareRequest(
		accountToken = options.accountToken,
		accountId = options.accountId,
		debugDirectory = options.debugDirectory,
		baseGeneration = options.baseGeneration,
		generation = options.generation,
		entries = options.entries,
		manifestText = options.manifestText,
		manifestExpectedBytes = options.manifestExpectedBytes,
		candidatePointerText = options.candidatePointerText,
		candidatePointerExpectedBytes = options.candidatePointerExpectedBytes,
		recoveryPointerText = options.recoveryPointerText,
		recoveryPointerExpectedBytes = options.recoveryPointerExpectedBytes,
		debugBarrierStage = options.debugBarrierStage,
	)
	// As in the read wrapper, an existing fnJS is kept; otherwise it becomes a lambda that
	// forwards to callback.invoke.
	if (callback.fnJS == null) {
		callback.fnJS = { result: MainDataVersionBatchPrepareResult -> callback.invoke(result) }
	}
	// Every prepare outcome reaches JS through this function, including validation errors
	// delivered synchronously.
	@Suppress("UNCHECKED_CAST")
	prepareVersionBatchAsync(request, callback.fnJS as (MainDataVersionBatchPrepareResult) -> Unit)
}

// MARK: - 主数据指针原子提交

val replaceCurrentPointerSync = fun(options: MainDataPointerCommitRequest): MainDataPointerCommitResult {
	// Replaces the current pointer through native code on the caller's thread. Token, id,
	// generation and text are checked only for emptiness. A null native result maps to
	// NATIVE_RESULT_MISSING. Any Throwable maps to ATOMIC_POINTER_REPLACE_FAILED with a fixed
	// message, and the exception text goes only to the log.
	val startedAt = SystemClock.elapsedRealtime()
	try {
		nativeLog("uts-replace-enter")
		if (options.accountToken.length == 0 ||
			options.accountId.length == 0 ||
			options.generation.length == 0 ||
			options.text.length == 0) {
			return commitResult(
				false,
				"failed",
				"INVALID_ARGUMENT",
				"Android main data pointer arguments are invalid",
			)
		}
		val debugDirectory = options.debugDirectory == true
		val root = nativeRoot(debugDirectory)
		val debugBarrierStage = options.debugBarrierStage ?: ""
		val protocolResult: MainDataVersionPointerNativeResult? = MainDataVersionPointerNative.replacePointer(
			root,
			options.accountToken,
			options.accountId,
			options.generation,
			options.text,
			debugDirectory,
			debugBarrierStage,
		)
		if (protocolResult == null) {
			return commitResult(
				ok = false,
				status = "failed",
				code = "NATIVE_RESULT_MISSING",
				message = "native-replace-null-result",
			)
		}
		val result = pointerCommitResult(protocolResult)
		nativeLog("uts-replace-result",
			"ok=" + result.ok +
				' ' + "code=" + result.code +
				' ' + "elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt))
		return result
	} catch (e: Throwable) {
		nativeLogError("uts-replace-exception", "" + e, "elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt))
		return commitResult(
			ok = false,
			status = "failed",
			code = "ATOMIC_POINTER_REPLACE_FAILED",
			message = "native-replace-sync-exception",
		)
	}
}

/**
 * Copies the JSON-object commit request field for field and runs the sync replace.
 */
fun replaceCurrentPointerSyncByJs(options: MainDataPointerCommitRequestJSONObject): MainDataPointerCommitResult {
	return replaceCurrentPointerSync(MainDataPointerCommitRequest(
		accountToken = options.accountToken,
		accountId = options.accountId,
		generation = options.generation,
		text = options.text,
		debugDirectory = options.debugDirectory,
		debugBarrierStage = options.debugBarrierStage,
	))
}
