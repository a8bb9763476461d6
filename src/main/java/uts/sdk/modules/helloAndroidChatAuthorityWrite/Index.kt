/*
 * Serialises file writes into the app's private storage for a JS bridge: each request is
 * validated, queued on one single-thread executor, and answered exactly once through its complete
 * callback on the UTS dispatcher. commitSingle stages text in a .tmp file and verifies it byte for
 * byte. It then swaps the file in, keeping the old one as .bak or .rollback, and restores that
 * copy on failure. commitChatAuthorityWindow first writes new chunk files, then swaps the manifest
 * only while its revision and commitId still match; checkCommit reads a manifest to learn whether
 * a commitId landed, and operateChatAuthorityFile deletes or renames whitelisted files. Each of
 * the four submitting functions registers its requestId through beginRequest; cancel sets that
 * flag, and dispatchResult removes it when the single result is delivered.
 */
package uts.sdk.modules.helloAndroidChatAuthorityWrite

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.replace
import io.dcloud.uts.times
import io.dcloud.uts.task.UTSTaskDispatcher
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

val protocolVersion: Number = 2;

/**
 * Per-file ceiling of 16 × 1024 × 1024 = 16,777,216 bytes, always compared with UTF-8 byte counts
 * rather than character counts; the window commit also caps the sum of its chunks at four times
 * this value.
 */
val MAX_FILE_BYTES: Number = 16 * 1024 * 1024;

// 单线程顺序队列：保证落盘请求严格按入队顺序串行执行，杜绝交叉覆盖。
val CHAT_AUTHORITY_WRITE_EXECUTOR: java.util.concurrent.ExecutorService = java.util.concurrent.Executors.newSingleThreadExecutor();

// 按 requestId 跟踪取消旗标：cancel(requestId) 写入，执行中的任务在 IO 边界检查它。
// 清理时只移除仍指向本请求旗标的条目，不能误删后来者。
val ACTIVE_REQUESTS = ConcurrentHashMap<String, java.util.concurrent.atomic.AtomicBoolean>();

/**
 * Builds the single result object; the two flags passed after the message are derived from code
 * alone, true only for NO_SPACE and for COMMIT_UNKNOWN respectively, so callers never set them by
 * hand.
 */
fun storageResult(requestId: String, status: String, code: String, message: String, data: UTSJSONObject?): NativeFileStorageResult {
	return NativeFileStorageResult(
		requestId,
		status,
		code,
		message,
		code == "NO_SPACE",
		code == "COMMIT_UNKNOWN",
		data,
	);
}

/**
 * Used when a complete callback throws, so the exception is logged instead of escaping into the
 * executor or dispatcher thread.
 */
fun logCallbackFailure(error: Throwable) {
	console.log("native storage completion callback failed: ${error.message}");
}

/**
 * Manifest names are chat_msgs_ or group_msgs_, then an id of letters, digits, underscore or
 * hyphen, then .json; e.g. group_msgs_g-1.json passes, while group_msgs_g.1.json fails because the
 * dot is outside the id class.
 */
fun isSafeManifestName(name: String): Boolean {
	return UTSRegExp("^(chat_msgs|group_msgs)_[A-Za-z0-9_-]+\\.json$", "").test(name);
}

/**
 * Chunk names add _chunk_r, at least six digits, an underscore and at least six more digits, with
 * one optional .tmp; e.g. chat_msgs_a_chunk_r000012_000003.json passes, while
 * chat_msgs_a_chunk_r12_3.json fails the six-digit minimum.
 */
fun isSafeChunkName(name: String): Boolean {
	return UTSRegExp("^(chat_msgs|group_msgs)_[A-Za-z0-9_-]+_chunk_r[0-9]{6,}_[0-9]{6,}\\.json(?:\\.tmp)?$", "").test(name);
}

/**
 * Resolves directory through symlinks and accepts it only when it equals or lies below the app's
 * internal data directory, or below the parent of getExternalFilesDir(null); it returns false
 * without an app context, and also when the path is outside the data directory and no external
 * directory is available.
 */
fun isPrivateAppDirectory(directory: File): Boolean {
	val appContext = UTSAndroid.getAppContext();
	if (appContext == null) {
		return false;
	}
	val canonicalPath = directory.getCanonicalPath();
	val privatePath = File(appContext.getApplicationInfo().dataDir).getCanonicalPath();
	// Appending the separator keeps sibling prefixes out: with dataDir /data/user/0/app,
	// /data/user/0/app2 fails while /data/user/0/app/files passes.
	if (canonicalPath != privatePath && !canonicalPath.startsWith(privatePath + File.separator)) {
		val externalRoot = appContext.getExternalFilesDir(null);
		if (externalRoot == null) {
			return false;
		}
		// The parent of the external files directory is the app's own external directory, so its
		// other subdirectories count as private too.
		val externalApp = externalRoot.parentFile;
		if (externalApp == null) {
			return false;
		}
		val externalPath = externalApp.getCanonicalPath();
		if (canonicalPath != externalPath && !canonicalPath.startsWith(externalPath + File.separator)) {
			return false;
		}
	}
	return true;
}

// 账号目录必须是 root/xingkou_accounts 下的单级目录，且名称只含十六进制字符与下划线。
fun isSafeAccountDirectory(root: File, directory: File): Boolean {
	// Trailing slashes or backslashes are stripped from the root so the prefix below has exactly
	// one separator before xingkou_accounts.
	val canonicalRoot = root.getCanonicalPath().replace(UTSRegExp("[\\\\/]+$", ""), "");
	val canonicalDirectory = directory.getCanonicalPath();
	val prefix = canonicalRoot + File.separator + "xingkou_accounts" + File.separator;
	if (!canonicalDirectory.startsWith(prefix)) {
		return false;
	}
	// Exactly one name must remain after the prefix: e.g. root/xingkou_accounts/ab_12 passes,
	// ab_12/sub fails on the separator, and ghi fails the hex-and-underscore pattern.
	val relative = canonicalDirectory.substring(prefix.length);
	return relative.length > 0 && relative.indexOf(File.separator) < 0
		&& UTSRegExp("^[A-Fa-f0-9_]+$", "").test(relative);
}

/**
 * Maps a scope to a whitelist of paths relative to root, and any unknown scope returns false. The
 * first check rejects absolute paths, backslashes and any .. substring, so even a file name
 * containing two dots in a row fails.
 */
fun isAllowedScopePath(scope: String, relativePath: String): Boolean {
	if (relativePath.startsWith("/") || relativePath.indexOf("\\") >= 0 || relativePath.indexOf("..") >= 0) {
		return false;
	}
	// Moments paths allow only the index, pending-commit and tombstone files plus numbered chunks
	// under moments/, with no .tmp or .bak suffix.
	if (scope == "moments") {
		return UTSRegExp("^xingkou_accounts\\/[A-Fa-f0-9_]+\\/(?:moments_index\\.json|moments_pending_commit\\.json|moments_deleted_tombstones\\.json|moments\\/chunk_[0-9]{6,}\\.json)$", "")
			.test(relativePath);
	}
	if (scope == "letters") {
		return UTSRegExp("^xingkou_accounts\\/[A-Fa-f0-9_]+\\/(?:letter_pending_commit\\.json|letter_index\\.json|letter_deleted_tombstones\\.json|letters\\/thread_[A-Za-z0-9_-]+\\.json)$", "")
			.test(relativePath);
	}
	if (scope == "pending-replies") {
		return UTSRegExp("^xingkou_accounts\\/[A-Fa-f0-9_]+\\/pending_replies\\.json$", "")
			.test(relativePath);
	}
	// This scope also covers what the atomic writes leave behind: .tmp and .bak beside moments and
	// letters files, then the chat files checked below.
	if (scope == "chat-authority-file-operation") {
		// 严格白名单：只放行窗口文件及其过程残留，绝不放行整个账号目录。
		if (UTSRegExp("^xingkou_accounts\\/[A-Fa-f0-9_]+\\/(?:moments_index\\.json|moments_pending_commit\\.json|moments_deleted_tombstones\\.json)(?:\\.(?:tmp|bak))?$|^xingkou_accounts\\/[A-Fa-f0-9_]+\\/moments\\/chunk_[0-9]{6,}\\.json(?:\\.(?:tmp|bak))?$|^xingkou_accounts\\/[A-Fa-f0-9_]+\\/(?:letter_pending_commit\\.json|letter_index\\.json|letter_deleted_tombstones\\.json)(?:\\.(?:tmp|bak))?$|^xingkou_accounts\\/[A-Fa-f0-9_]+\\/letters\\/thread_[A-Za-z0-9_-]+\\.json(?:\\.(?:tmp|bak))?$", "").test(relativePath)) {
			return true;
		}
		// Chat files must be exactly three segments deep, so nothing inside a further subdirectory
		// qualifies.
		val parts = relativePath.split("/");
		if (parts.size != 3 || parts[0] != "xingkou_accounts"
			|| !UTSRegExp("^[A-Fa-f0-9_]+$", "").test(parts[1])) {
			return false;
		}
		// Besides manifests and chunks, this accepts repeated .tmp suffixes, a .bak, numbered
		// .broken-N or .failed-repair-N copies, and _search or _search_tail .idx files; e.g.
		// chat_msgs_a.json.tmp.tmp and chat_msgs_a.json.broken-3 both pass.
		val validName = isSafeManifestName(parts[2])
			|| isSafeChunkName(parts[2])
			|| UTSRegExp("^(chat_msgs|group_msgs)_[A-Za-z0-9_-]+\\.json(?:(\\.tmp)+|\\.bak|\\.(broken|failed-repair)-[0-9]+)$", "").test(parts[2])
			|| UTSRegExp("^(chat_msgs|group_msgs)_[A-Za-z0-9_-]+_search(_tail)?\\.idx$", "").test(parts[2]);
		if (!validName) {
			return false;
		}
		return true;
	}
	// The plain chat-authority scope admits no .bak or numbered copies, unlike the file-operation
	// scope above.
	if (scope != "chat-authority") {
		return false;
	}
	// 路径形如 xingkou_accounts/<账号目录>/<文件名>。
	val parts = relativePath.split("/");
	if (parts.size != 3 || parts[0] != "xingkou_accounts"
		|| !UTSRegExp("^[A-Fa-f0-9_]+$", "").test(parts[1])) {
		return false;
	}
	// 严格白名单：写窗口 manifest、会话 chunk（含单层 .tmp）与删除墓碑。
	return isSafeManifestName(parts[2])
		|| isSafeChunkName(parts[2])
		|| parts[2] == "conversation_deletion_tombstones.json";
}

/**
 * Compares the canonical parent of the target with the declared parent's absolute path. Callers
 * pass a root that is already canonical, so only segments of relativePath, such as a symlinked
 * directory, can make the two differ. Both root and parent must also pass isPrivateAppDirectory;
 * otherwise the text PATH_NOT_ALLOWED is thrown and callers map it to that code.
 */
fun resolveAllowedTarget(root: File, relativePath: String): File {
	val path = File(root, relativePath);
	val target = path.getCanonicalFile();
	val parent = target.parentFile;
	val declaredParent = path.parentFile;
	if (parent == null || declaredParent == null || parent.getPath() != declaredParent.absolutePath
		|| !isPrivateAppDirectory(root) || !isPrivateAppDirectory(parent)) {
		throw UTSError("PATH_NOT_ALLOWED");
	}
	return target;
}

/**
 * Registers a fresh cancellation flag for requestId. It returns null for an empty id or one
 * already registered; callers then fail with INVALID_ARGUMENT and pass a null flag, leaving the
 * existing request's entry in place.
 */
fun beginRequest(requestId: String): java.util.concurrent.atomic.AtomicBoolean? {
	if (requestId.length == 0) {
		return null;
	}
	val flag = java.util.concurrent.atomic.AtomicBoolean(false);
	if (ACTIVE_REQUESTS.putIfAbsent(requestId, flag) != null) {
		// 同 requestId 已在处理中时拒绝，避免双重完成回调。
		return null;
	}
	return flag;
}

/**
 * Delivers at most one result per request: compareAndSet lets only the first call through, and any
 * later call for the same request returns silently.
 */
fun dispatchResult(dispatcher: UTSTaskDispatcher, requestId: String, cancelled: java.util.concurrent.atomic.AtomicBoolean?, completed: java.util.concurrent.atomic.AtomicBoolean, optionsComplete: (result: NativeFileStorageResult) -> Unit, result: NativeFileStorageResult) {
	if (!completed.compareAndSet(false, true)) {
		return;
	}
	// Removal happens before delivery, so cancel for this id returns false from here on and the id
	// can be registered again at once.
	if (cancelled != null) {
		// 与 beginRequest 配对：只移除仍指向本请求旗标的条目，避免误删后来者。
		ACTIVE_REQUESTS.remove(requestId, cancelled);
	}
	// The callback is posted to the dispatcher; if posting itself throws, it runs on the current
	// thread instead, so the caller still gets its answer. Callback exceptions are logged on both
	// paths.
	try {
		dispatcher.async({ _ ->
			try {
				optionsComplete(result);
			} catch (e: Throwable) {
				logCallbackFailure(e);
			}
		}, null);
	} catch (_: Throwable) {
		try {
			optionsComplete(result);
		} catch (callbackError: Throwable) {
			logCallbackFailure(callbackError);
		}
	}
}

/**
 * Reads exactly size bytes and decodes them as UTF-8, treating malformed or unmappable input as an
 * error, so a corrupt file throws instead of yielding replacement characters. A file shorter than
 * size ends the loop at end of stream and fails the completeness check.
 */
fun readStrictUtf8(file: File, size: Number): String {
	var input: java.io.FileInputStream? = null;
	try {
		input = java.io.FileInputStream(file);
		val bytes = ByteArray(size.toInt());
		var offset = 0;
		while (offset < bytes.size) {
			val read = input.read(bytes, offset, bytes.size - offset);
			if (read < 0) {
				break;
			}
			if (read == 0) {
				throw UTSError("storage read made no progress");
			}
			offset += read;
		}
		if (offset != bytes.size) {
			throw UTSError("storage read was incomplete");
		}
		val decoder = Charsets.UTF_8.newDecoder();
		decoder.onMalformedInput(java.nio.charset.CodingErrorAction.REPORT);
		decoder.onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT);
		val text = decoder.decode(java.nio.ByteBuffer.wrap(bytes)).toString();
		// Re-encoding must give the same byte count, a further check that the decoded text maps
		// back to the bytes that were read.
		if (text.toByteArray(Charsets.UTF_8).size != bytes.size) {
			throw UTSError("storage UTF-8 length mismatch");
		}
		return text;
	} finally {
		try {
			input?.close();
		} catch (_: Throwable) {
		}
	}
}

/**
 * Writes the whole text and calls sync on the descriptor before closing, so a caller's later
 * rename publishes only bytes already forced to the device.
 */
fun writeStrictUtf8(file: File, text: String) {
	var output: java.io.FileOutputStream? = null;
	try {
		val bytes = text.toByteArray(Charsets.UTF_8);
		// 第二参 false=截断，残留的同名 .tmp 不会影响写入结果。
		output = java.io.FileOutputStream(file, false);
		output.write(bytes);
		output.flush();
		output.getFD().sync();
	} finally {
		try {
			output?.close();
		} catch (_: Throwable) {
		}
	}
}

/**
 * True when the file is absent or was deleted; false only when delete reports failure, which
 * callers treat as a failed cleanup.
 */
fun deleteIfPresent(file: File): Boolean {
	return !file.exists() || file.delete();
}

/**
 * Returns the canonical account directory only when relativeDirectory is exactly
 * xingkou_accounts/<hex-and-underscore name>, root and account both exist as private directories,
 * and the canonical account still sits one level under root/xingkou_accounts; otherwise it returns
 * null.
 */
fun findAccountDirectory(rootPath: String, relativeDirectory: String): File? {
	if (!UTSRegExp("^xingkou_accounts\\/[A-Fa-f0-9_]+$", "").test(relativeDirectory)) {
		return null;
	}
	val root = File(rootPath).getCanonicalFile();
	if (!root.exists() || !root.isDirectory() || !isPrivateAppDirectory(root)) {
		return null;
	}
	val account = File(root, relativeDirectory).getCanonicalFile();
	if (!account.exists() || !account.isDirectory() || !isPrivateAppDirectory(account)
		|| !isSafeAccountDirectory(root, account)) {
		return null;
	}
	return account;
}

/**
 * Classifies a failure by its upper-cased string form: any mention of ENOSPC or of no space left
 * on device, in any letter case, gives NO_SPACE, and everything else gives WRITE_FAILED.
 */
fun pathErrorCode(error: UTSError): String {
	val message = "${error}".uppercase();
	if (message.indexOf("ENOSPC") >= 0 || message.indexOf("NO SPACE LEFT ON DEVICE") >= 0) {
		return "NO_SPACE";
	}
	return "WRITE_FAILED";
}

/**
 * Codes not listed, such as PATH_NOT_ALLOWED or INVALID_ARGUMENT, fall through to the generic
 * write message.
 */
fun writeFailureMessage(code: String): String {
	if (code == "NO_SPACE") {
		return "Device storage is full";
	}
	if (code == "ROLLBACK_FAILED") {
		return "Storage rollback failed";
	}
	if (code == "COMMIT_UNKNOWN") {
		return "Storage commit could not be confirmed";
	}
	if (code == "CANCELLED") {
		return "Storage request was cancelled";
	}
	if (code == "WRITE_CONFLICT") {
		return "Storage revision changed before commit";
	}
	return "Storage write failed";
}

/**
 * Replaces target in steps: write and verify target.tmp, check cancellation, move an existing
 * target aside, rename the stage in, verify it again, then delete the aside copies. backupCreated
 * and formalCreated record which steps the catch block must undo; both are cleared once the new
 * file is verified, so a later throw cannot undo a good commit.
 */
fun atomicReplace(target: File, text: String, expectedBytes: Number, cancelled: java.util.concurrent.atomic.AtomicBoolean): UTSJSONObject {
	val parent = target.parentFile;
	if (parent == null || !parent.exists() || !parent.isDirectory()) {
		throw UTSError("storage directory unavailable");
	}
	// The three sibling names share target's directory, so every rename stays within one
	// directory.
	val stage = File(parent, target.name + ".tmp");
	val backup = File(parent, target.name + ".bak");
	val rollback = File(parent, target.name + ".rollback");
	var sourceBackup = backup;
	var backupCreated = false;
	var formalCreated = false;
	try {
		if (!deleteIfPresent(stage)) {
			throw UTSError("storage stage cleanup failed");
		}
		writeStrictUtf8(stage, text);
		// Verification checks type, exact byte length and a strict re-read. expectedBytes is the
		// UTF-8 length from commitSingle, so 'héllo' must give a 6-byte stage although it has 5
		// characters.
		if (!stage.isFile() || stage.length() != expectedBytes.toLong() || readStrictUtf8(stage, expectedBytes) != text) {
			throw UTSError("storage stage verification failed");
		}
		// Cancellation is honoured only up to this point; once the target is moved aside, the
		// replacement runs to completion or rolls back.
		if (cancelled.get()) {
			throw UTSError("CANCELLED");
		}
		val hadPrevious = target.exists();
		val backupExisted = backup.exists();
		if (hadPrevious) {
			if (!target.isFile()) {
				throw UTSError("storage backup stage failed");
			}
			// 既有 `.bak` 时改用 `.rollback` 作本次备份：先清理旧 `.rollback`，不覆盖 `.bak`。
			sourceBackup = if (backupExisted) rollback else backup;
			// Example: for target a.json with an existing a.json.bak, the current a.json moves to
			// a.json.rollback, and a.json.bak stays untouched during the swap.
			if (backupExisted && !deleteIfPresent(sourceBackup)) {
				throw UTSError("storage rollback stage cleanup failed");
			}
			if (!target.renameTo(sourceBackup)) {
				throw UTSError("storage backup stage failed");
			}
			backupCreated = true;
		}
		// If this rename fails, only backupCreated is set, so the catch moves the aside copy back
		// to target.
		if (!stage.renameTo(target)) {
			throw UTSError("storage formal replacement failed");
		}
		formalCreated = true;
		// A failed read-back here leaves formalCreated true, so the catch deletes the new target
		// before restoring the aside copy.
		if (!target.isFile() || target.length() != expectedBytes.toLong() || readStrictUtf8(target, expectedBytes) != text) {
			throw UTSError("storage formal verification failed");
		}
		formalCreated = false;
		try {
			// 提交成功后清理 `.bak`。
			deleteIfPresent(backup);
		} catch (_: Throwable) {
		}
		if (backupExisted) {
			// 本次备份位于 `.rollback`，一并清理。
			try {
				deleteIfPresent(rollback);
			} catch (_: Throwable) {
			}
		}
		backupCreated = false;
		val sized = UTSJSONObject();
		sized.set("size", expectedBytes);
		sized.set("hadPrevious", hadPrevious);
		// elapsedMs/queueWaitMs 先用 0 占位，由 commitSingle 覆盖为真实耗时。
		sized.set("elapsedMs", 0);
		sized.set("queueWaitMs", 0);
		return sized;
	} catch (error: Throwable) {
		// A cancellation is recognised by the error's string form matching CANCELLED, the same
		// text thrown above.
		val cancelledByCaller = "${error}" == "CANCELLED";
		var failed = false;
		// The undo runs in reverse order: delete the new target, move the aside copy back, then
		// remove the stage. Any step that fails or throws marks the rollback as failed.
		if (formalCreated) {
			try {
				if (!deleteIfPresent(target)) {
					failed = true;
				}
			} catch (_: Throwable) {
				failed = true;
			}
		}
		if (backupCreated) {
			try {
				if (!sourceBackup.renameTo(target)) {
					failed = true;
				}
			} catch (_: Throwable) {
				failed = true;
			}
		}
		try {
			val stageRemoved = deleteIfPresent(stage);
			if (!stageRemoved) {
				failed = true;
			}
		} catch (_: Throwable) {
			failed = true;
		}
		// A failed rollback outranks both cancellation and the original error, because the
		// target's state is then uncertain.
		if (failed) {
			throw UTSError("ROLLBACK_FAILED");
		}
		if (cancelledByCaller) {
			throw UTSError("CANCELLED");
		}
		throw error;
	}
}

// 单文件原子替换提交：参数校验后在串行队列中执行 staged replace，结果经 complete 回调返回。
fun commitSingle(options: AtomicTextFileOptions) {
	val requestId = options.requestId;
	val dispatcher = UTSAndroid.getDispatcher();
	val completed = java.util.concurrent.atomic.AtomicBoolean(false);
	// A null flag means an empty or duplicate requestId. The result is dispatched with a null flag
	// so that the live request's entry is not removed.
	val cancelled = beginRequest(requestId);
	if (cancelled == null) {
		dispatchResult(dispatcher, requestId, null, completed, options.complete, storageResult(requestId, "failed", "INVALID_ARGUMENT", "Invalid storage request", null));
		return;
	}
	// This byte count, not text.length, is what expectedBytes, maxBytes and MAX_FILE_BYTES are
	// compared with.
	val encodedBytes = options.text.toByteArray(Charsets.UTF_8).size;
	if (options.rootPath.length == 0 || options.requestId.length == 0 || options.text.length == 0
		|| options.maxBytes.compareTo(0) <= 0 || options.expectedBytes.compareTo(encodedBytes) != 0) {
		dispatchResult(dispatcher, requestId, cancelled, completed, options.complete, storageResult(requestId, "failed", "INVALID_ARGUMENT", "Invalid storage request", null));
		return;
	}
	// Non-empty text already gives a positive count; this rejects texts above 16,777,216 bytes or
	// above the caller's own maxBytes.
	if (encodedBytes <= 0 || encodedBytes.compareTo(MAX_FILE_BYTES) > 0
		|| options.maxBytes.compareTo(encodedBytes) < 0) {
		dispatchResult(dispatcher, requestId, cancelled, completed, options.complete, storageResult(requestId, "failed", "TOO_LARGE", "Storage file exceeds the allowed size", null));
		return;
	}
	// This scope check is purely textual; symlink and private-directory checks happen later on the
	// executor, in resolveAllowedTarget.
	if (!isAllowedScopePath(options.scope, options.relativePath)) {
		dispatchResult(dispatcher, requestId, cancelled, completed, options.complete, storageResult(requestId, "failed", "PATH_NOT_ALLOWED", "Storage path is outside the allowed scope", null));
		return;
	}
	// queuedAt and startedAt both use the monotonic elapsedRealtime clock, so queueWaitMs and
	// elapsedMs are unaffected by changes to the wall clock.
	val queuedAt = android.os.SystemClock.elapsedRealtime();
	val task = Runnable {
		val startedAt = android.os.SystemClock.elapsedRealtime();
		try {
			val root = File(options.rootPath).getCanonicalFile();
			val target = resolveAllowedTarget(root, options.relativePath);
			if (cancelled.get()) {
				dispatchResult(dispatcher, requestId, cancelled, completed, options.complete, storageResult(requestId, "cancelled", "CANCELLED", "Storage request was cancelled", null));
				return@Runnable;
			}
			val data = atomicReplace(target, options.text, encodedBytes, cancelled);
			data.set("elapsedMs", android.os.SystemClock.elapsedRealtime() - startedAt);
			data.set("queueWaitMs", startedAt - queuedAt);
			data.set("commitId", options.commitId);
			// The revision is read back from the written file; for names that are not chat
			// manifests, such as moments_index.json, readManifestRevision returns an empty string.
			data.set("revision", readManifestRevision(target));
			dispatchResult(dispatcher, requestId, cancelled, completed, options.complete, storageResult(requestId, "completed", "OK", "Operation completed", resultData(data)));
		} catch (error: Throwable) {
			val message = "${error}";
			// Maps the error text to a code. For example, ROLLBACK_FAILED with commitId c1 becomes
			// COMMIT_UNKNOWN with status unknown, while without a commitId it stays
			// ROLLBACK_FAILED with status failed. Other texts go through pathErrorCode.
			val code = if (message == "CANCELLED") "CANCELLED"
				else (if (message == "PATH_NOT_ALLOWED") "PATH_NOT_ALLOWED"
					else (if (message == "ROLLBACK_FAILED")
						(if (options.commitId.length > 0) "COMMIT_UNKNOWN" else "ROLLBACK_FAILED")
						else pathErrorCode((error as? UTSError) ?: UTSError(message))));
			val status = if (code == "CANCELLED") "cancelled" else (if (code == "COMMIT_UNKNOWN") "unknown" else "failed");
			dispatchResult(dispatcher, requestId, cancelled, completed, options.complete, storageResult(requestId, status, code, writeFailureMessage(code), null));
		}
	};
	// If the executor refuses the task, the request still gets a single WRITE_FAILED result and
	// its flag is released.
	try {
		CHAT_AUTHORITY_WRITE_EXECUTOR.execute(task);
	} catch (_: Throwable) {
		dispatchResult(dispatcher, requestId, cancelled, completed, options.complete, storageResult(requestId, "failed", "WRITE_FAILED", "Storage write failed", null));
	}
}

// --- 聊天写窗口：仅处理 xingkou_accounts/<账号目录> 下的窗口文件 ---------------

// 读取 manifest 的 revision；文件不合规或解析失败时返回空串。
fun readManifestRevision(file: File): String {
	// The name check limits this to chat manifests. A missing revision field yields 0, so an empty
	// string means unreadable while "0" means readable but without a revision.
	if (!isSafeManifestName(file.name) || !file.isFile() || file.length() <= 0L
		|| file.length() > MAX_FILE_BYTES.toLong()) {
		return "";
	}
	try {
		val root = JSONObject(readStrictUtf8(file, file.length().toInt()));
		return "${root.optLong("revision", 0L)}";
	} catch (_: Throwable) {
		return "";
	}
}

/**
 * Checks the manifest on disk against the expected revision and commitId. A missing, empty or
 * oversized file returns false, while invalid JSON or UTF-8 throws to the caller. Revision is
 * compared as decimal text, so an expected "12" matches 12 but "012" does not.
 */
fun manifestMatches(file: File, expectedRevision: String, expectedCommitId: String): Boolean {
	if (!file.isFile() || file.length() <= 0L || file.length() > MAX_FILE_BYTES.toLong()) {
		return false;
	}
	val root = JSONObject(readStrictUtf8(file, file.length().toInt()));
	return "${root.optLong("revision", 0L)}" == expectedRevision
		&& root.optString("commitId", "") == expectedCommitId;
}

/**
 * Public entry for single-file commits; it forwards to commitSingle unchanged.
 */
val commitAtomicTextFile: (options: AtomicTextFileOptions) -> Unit = fun(options: AtomicTextFileOptions) {
	commitSingle(options);
};

/**
 * 会话窗口提交：逐个写入 chunk（先 `.tmp` 再重命名），核对 manifest 的 revision/commitId 后
 * 以 `.bak` 备份替换 manifest；失败时删除已写 chunk 并恢复备份。
 */
val commitChatAuthorityWindow: (options: ChatAuthorityWindowOptions) -> Unit = fun(options: ChatAuthorityWindowOptions) {
	val requestId = options.requestId;
	val dispatcher = UTSAndroid.getDispatcher();
	val completed = java.util.concurrent.atomic.AtomicBoolean(false);
	// Same duplicate-id rule as commitSingle: a null flag fails the request without touching the
	// live entry.
	val cancelled = beginRequest(requestId);
	if (cancelled == null) { dispatchResult(dispatcher, requestId, null, completed, options.complete, storageResult(requestId, "failed", "INVALID_ARGUMENT", "Invalid storage request", null)); return; }
	val manifestFileName = options.manifestFileName;
	// 只去掉一个尾部 `.json`，得到 chunk 名前缀。
	val manifestBase = manifestFileName.removeSuffix(".json");
	// Requires a non-empty expected revision, expected commitId and new commitId, and between one
	// and four chunks.
	if (options.rootPath.length == 0 || !UTSRegExp("^xingkou_accounts\\/[A-Fa-f0-9_]+$", "").test(options.relativeDirectory)
		|| !isSafeManifestName(manifestFileName) || options.expectedRevision.length == 0
		|| options.expectedCommitId.length == 0 || options.commitId.length == 0
		|| options.chunks.length == 0 || options.chunks.length.compareTo(4) > 0
		|| options.manifestText.length == 0) { dispatchResult(dispatcher,requestId,cancelled,completed,options.complete,storageResult(requestId,"failed","INVALID_ARGUMENT","Invalid storage request",null)); return; }
	var chunkTotal = 0;
	for (item in options.chunks) {
		// chunk 名必须合规，且属于本 manifest。
		val name = item.fileName;
		// Example: for manifest chat_msgs_a.json, chat_msgs_a_chunk_r000001_000001.json is
		// accepted, while group_msgs_a_chunk_r000001_000001.json is rejected as belonging to
		// another manifest.
		if (!isSafeChunkName(name) || !name.startsWith(manifestBase + "_chunk_")
			|| item.text.length == 0) { dispatchResult(dispatcher,requestId,cancelled,completed,options.complete,storageResult(requestId,"failed","INVALID_ARGUMENT","Invalid storage request",null)); return; }
		val size = item.text.toByteArray(Charsets.UTF_8).size; if (size <= 0 || size.compareTo(MAX_FILE_BYTES) > 0) { dispatchResult(dispatcher,requestId,cancelled,completed,options.complete,storageResult(requestId,"failed","TOO_LARGE","Storage file exceeds the allowed size",null)); return; }
		chunkTotal += size;
	}
	// The new manifest must parse as JSON and carry exactly options.commitId; the text is written
	// as given, not re-serialised.
	val commitText = try {
		val commitRoot = JSONObject(options.manifestText);
		if (commitRoot.optString("commitId", "") != options.commitId) throw UTSError("INVALID_ARGUMENT");
		options.manifestText;
	} catch (_: Throwable) { dispatchResult(dispatcher,requestId,cancelled,completed,options.complete,storageResult(requestId,"failed","INVALID_ARGUMENT","Invalid storage request",null)); return; };
	val manifestBytes = commitText.toByteArray(Charsets.UTF_8).size;
	// Total chunk bytes may reach 4 × 16,777,216 = 67,108,864, while the manifest itself stays
	// within the single-file limit.
	if (chunkTotal <= 0 || chunkTotal.compareTo(MAX_FILE_BYTES * 4) > 0
		|| manifestBytes <= 0 || manifestBytes.compareTo(MAX_FILE_BYTES) > 0) { dispatchResult(dispatcher,requestId,cancelled,completed,options.complete,storageResult(requestId,"failed","TOO_LARGE","Storage file exceeds the allowed size",null)); return; }
	val queuedAt = android.os.SystemClock.elapsedRealtime();
	// bridgeAt is wall-clock time as a Double, paired with nativeFinishedAtMs in the result,
	// unlike the monotonic queue and elapsed timings.
	val bridgeAt = System.currentTimeMillis() * 1.0;
	val task = Runnable {
		val startedAt = android.os.SystemClock.elapsedRealtime();
		// staged lists every chunk temp file and backups lists every formal chunk created so far;
		// formal and restore track the manifest swap for the rollback below.
		val staged = UTSArray<File>(); val backups = UTSArray<File>();
		var manifest: File? = null; var stage: File? = null; var backup: File? = null;
		var formal = false; var restore = false; var rollbackFailed = false; var conflict = false; var failure: Throwable? = null;
		try {
			val account = findAccountDirectory(options.rootPath, options.relativeDirectory) ?: throw UTSError("PATH_NOT_ALLOWED"); val target = File(account, manifestFileName); manifest = target; stage = File(account, manifestFileName + ".tmp"); backup = File(account, manifestFileName + ".bak")
			// A leftover manifest .tmp fails this attempt and is then removed by the cleanup
			// below. A missing manifest fails manifestMatches, so this path only ever updates an
			// existing manifest.
			if (cancelled.get()) throw UTSError("CANCELLED"); if (stage.exists()) throw UTSError("WRITE_FAILED"); if (!manifestMatches(target, options.expectedRevision, options.expectedCommitId)) { conflict = true; throw UTSError("WRITE_CONFLICT"); }
			// Each chunk must be a new file: an existing formal chunk fails the commit rather than
			// being overwritten. The temp is recorded before writing so cleanup can remove it, and
			// the formal chunk is recorded right after its rename.
			for (i in 0 until options.chunks.length.toInt()) { if (cancelled.get()) throw UTSError("CANCELLED"); val item = options.chunks[i]; val formalChunk = File(account, item.fileName); val temp = File(account, "${item.fileName}.tmp"); val size = item.text.toByteArray(Charsets.UTF_8).size; staged.push(temp); if (formalChunk.exists() || !deleteIfPresent(temp)) throw UTSError("WRITE_FAILED"); writeStrictUtf8(temp, item.text); if (!temp.isFile() || temp.length() != size.toLong() || readStrictUtf8(temp, size) != item.text || !temp.renameTo(formalChunk)) throw UTSError("WRITE_FAILED"); backups.push(formalChunk); if (!formalChunk.isFile() || formalChunk.length() != size.toLong() || readStrictUtf8(formalChunk, size) != item.text) throw UTSError("WRITE_FAILED"); }
			// Revision and commitId are checked a second time after the chunk writes, just before
			// the manifest swap.
			if (cancelled.get()) throw UTSError("CANCELLED"); if (!manifestMatches(target, options.expectedRevision, options.expectedCommitId)) { conflict = true; throw UTSError("WRITE_CONFLICT"); }
			// The old manifest moves to .bak before the stage is renamed in. If that rename or the
			// read-back fails, COMMIT_UNKNOWN is thrown, and that code survives even a clean
			// rollback.
			writeStrictUtf8(stage, commitText); if (!stage.isFile() || stage.length() != manifestBytes.toLong() || readStrictUtf8(stage, manifestBytes) != commitText) throw UTSError("WRITE_FAILED"); if (!deleteIfPresent(backup) || !target.renameTo(backup)) throw UTSError("WRITE_FAILED"); restore = true; if (!stage.renameTo(target)) throw UTSError("COMMIT_UNKNOWN"); formal=true; if (!target.isFile() || target.length() != manifestBytes.toLong() || readStrictUtf8(target, manifestBytes) != commitText) throw UTSError("COMMIT_UNKNOWN"); try { deleteIfPresent(backup); } catch (_: Throwable) {}
			// The revision reported here is read from the new manifest after the swap.
			val data=UTSJSONObject(); data.set("size",manifestBytes);data.set("chunkSize",chunkTotal);data.set("chunkCount",options.chunks.length);data.set("queueWaitMs",startedAt-queuedAt);data.set("elapsedMs",android.os.SystemClock.elapsedRealtime()-startedAt);data.set("commitId",options.commitId);data.set("revision",readManifestRevision(target));data.set("bridgeReceivedAtMs",bridgeAt);data.set("nativeFinishedAtMs",System.currentTimeMillis()*1.0);
			dispatchResult(dispatcher,requestId,cancelled,completed,options.complete,storageResult(requestId,"completed","OK","Operation completed",data)); return@Runnable
		} catch (error: Throwable) { failure = error; }
		// Rollback first deletes the new manifest and moves .bak back. Only when both succeed are
		// the stage, the written chunks and the chunk temps deleted, so a failed restore leaves
		// the chunks on disk.
		if (formal && manifest != null) { try { if (!deleteIfPresent(manifest)) rollbackFailed = true } catch (_: Throwable) { rollbackFailed = true } }
		if (restore && manifest != null && backup != null) { try { if (!backup.renameTo(manifest)) rollbackFailed = true } catch (_: Throwable) { rollbackFailed = true } }
		if (!rollbackFailed) {
			stage?.let { try { if (!deleteIfPresent(it)) rollbackFailed = true } catch (_: Throwable) { rollbackFailed = true } }
			for (written in backups) { try { if (!deleteIfPresent(written)) rollbackFailed = true } catch (_: Throwable) { rollbackFailed = true } }
			for (temp in staged) { try { if (!deleteIfPresent(temp)) rollbackFailed = true } catch (_: Throwable) { rollbackFailed = true } }
		}
		// Precedence example: a swap that fails and cannot be restored gives COMMIT_UNKNOWN; a
		// cancellation with a clean rollback gives CANCELLED; a revision mismatch gives
		// WRITE_CONFLICT with status conflict.
		val code = if (rollbackFailed && (formal || restore)) "COMMIT_UNKNOWN" else if ("${failure}" == "COMMIT_UNKNOWN") "COMMIT_UNKNOWN" else if (rollbackFailed) "ROLLBACK_FAILED" else if ("${failure}" == "CANCELLED") "CANCELLED" else if (conflict) "WRITE_CONFLICT" else if ("${failure}" == "PATH_NOT_ALLOWED") "PATH_NOT_ALLOWED" else pathErrorCode((failure as? UTSError) ?: UTSError("${failure}"))
		val status = when (code) { "CANCELLED" -> "cancelled"; "WRITE_CONFLICT" -> "conflict"; "COMMIT_UNKNOWN" -> "unknown"; else -> "failed" }
		dispatchResult(dispatcher,requestId,cancelled,completed,options.complete,storageResult(requestId,status,code,writeFailureMessage(code),null))
	};
	try { CHAT_AUTHORITY_WRITE_EXECUTOR.execute(task) } catch (_: Throwable) { dispatchResult(dispatcher,requestId,cancelled,completed,options.complete,storageResult(requestId,"failed","WRITE_FAILED","Storage write failed",null)) }
};

/**
 * Reports whether the manifest now on disk carries options.commitId, along with its commitId and
 * revision, and writes nothing. Because it runs on the shared executor, it sees the outcome of any
 * commit queued before it.
 */
val checkCommit: (options: CheckChatAuthorityCommitOptions) -> Unit = fun(options: CheckChatAuthorityCommitOptions) {
	val requestId = options.requestId; val dispatcher = UTSAndroid.getDispatcher(); val completed = java.util.concurrent.atomic.AtomicBoolean(false); val cancelled = beginRequest(requestId)
	if (cancelled == null) { dispatchResult(dispatcher,requestId,null,completed,options.complete,storageResult(requestId,"failed","INVALID_ARGUMENT","Invalid storage request",null)); return }
	if (!UTSRegExp("^xingkou_accounts\\/[A-Fa-f0-9_]+$", "").test(options.relativeDirectory)
		|| !isSafeManifestName(options.manifestFileName) || options.commitId.length == 0) { dispatchResult(dispatcher,requestId,cancelled,completed,options.complete,storageResult(requestId,"failed","INVALID_ARGUMENT","Invalid storage request",null)); return }
	val task = Runnable { try {
		if (cancelled.get()) { dispatchResult(dispatcher,requestId,cancelled,completed,options.complete,storageResult(requestId,"cancelled","CANCELLED","Storage request was cancelled",null)); return@Runnable }
		val account = findAccountDirectory(options.rootPath,options.relativeDirectory)
		// A missing account directory or manifest is reported as unknown rather than as not
		// committed.
		if (account == null) { dispatchResult(dispatcher,requestId,cancelled,completed,options.complete,storageResult(requestId,"unknown","COMMIT_UNKNOWN","Storage commit could not be confirmed",null)); return@Runnable }
		val target = File(account,options.manifestFileName)
		if (!target.isFile() || target.length() <= 0L || target.length() > MAX_FILE_BYTES.toLong()) { dispatchResult(dispatcher,requestId,cancelled,completed,options.complete,storageResult(requestId,"unknown","COMMIT_UNKNOWN","Storage commit could not be confirmed",null)); return@Runnable }
		// committed is false when the manifest holds another commitId; unreadable JSON or UTF-8
		// goes to the catch and reports COMMIT_UNKNOWN.
		val root = JSONObject(readStrictUtf8(target,target.length().toInt())); val commitId = root.optString("commitId",""); val data=UTSJSONObject(); data.set("committed", commitId == options.commitId);data.set("commitId",commitId);data.set("revision","${root.optLong("revision",0L)}"); dispatchResult(dispatcher,requestId,cancelled,completed,options.complete,storageResult(requestId,"completed","OK","Operation completed",data))
	} catch (_: Throwable) { dispatchResult(dispatcher,requestId,cancelled,completed,options.complete,storageResult(requestId,"unknown","COMMIT_UNKNOWN","Storage commit could not be confirmed",null)) } }
	try { CHAT_AUTHORITY_WRITE_EXECUTOR.execute(task) } catch (_: Throwable) { dispatchResult(dispatcher,requestId,cancelled,completed,options.complete,storageResult(requestId,"failed","WRITE_FAILED","Storage write failed",null)) }
};

/**
 * Deletes or renames one whitelisted file. Any operation other than delete or rename, or a path
 * outside the file-operation scope, is rejected as PATH_NOT_ALLOWED before queuing.
 */
val operateChatAuthorityFile: (options: ChatAuthorityFileOperationOptions) -> Unit = fun(options: ChatAuthorityFileOperationOptions) {
	val requestId = options.requestId; val dispatcher = UTSAndroid.getDispatcher(); val completed = java.util.concurrent.atomic.AtomicBoolean(false); val cancelled = beginRequest(requestId)
	if (cancelled == null) { dispatchResult(dispatcher,requestId,null,completed,options.complete,storageResult(requestId,"failed","INVALID_ARGUMENT","Invalid storage request",null)); return }
	val source = options.sourceRelativePath; val target = options.targetRelativePath; val operation = options.operation
	if (options.rootPath.length == 0 || (operation != "delete" && operation != "rename") || !isAllowedScopePath("chat-authority-file-operation", source) || (operation == "rename" && !isAllowedScopePath("chat-authority-file-operation", target))) { dispatchResult(dispatcher,requestId,cancelled,completed,options.complete,storageResult(requestId,"failed","PATH_NOT_ALLOWED","Storage path is outside the allowed scope",null)); return }
	// A rename must stay within the source's canonical directory, so moving a file between account
	// directories fails.
	val task = Runnable { try { val root = File(options.rootPath).getCanonicalFile(); val sourceFile = resolveAllowedTarget(root,source); val targetFile = if (operation=="rename") resolveAllowedTarget(root,target) else sourceFile; if (operation=="rename" && targetFile.parentFile?.path != sourceFile.parentFile?.path) throw UTSError("PATH_NOT_ALLOWED")
			// Delete succeeds when the file is already absent. Rename requires a regular source
			// file and no existing target, then confirms that the source is gone and the target is
			// a file.
			if (cancelled.get()) throw UTSError("CANCELLED"); if (if (operation=="delete") sourceFile.exists() && !sourceFile.delete() else !sourceFile.isFile() || targetFile.exists() || !sourceFile.renameTo(targetFile) || sourceFile.exists() || !targetFile.isFile()) throw UTSError("WRITE_FAILED"); val data=UTSJSONObject(); data.set("operation",operation);data.set("completed",true); dispatchResult(dispatcher,requestId,cancelled,completed,options.complete,storageResult(requestId,"completed","OK","Operation completed",data)) } catch (error:Throwable) { val code=if("${error}"=="PATH_NOT_ALLOWED")"PATH_NOT_ALLOWED" else if("${error}"=="CANCELLED")"CANCELLED" else "WRITE_FAILED"; val status=if(code=="CANCELLED")"cancelled" else "failed"; dispatchResult(dispatcher,requestId,cancelled,completed,options.complete,storageResult(requestId,status,code,writeFailureMessage(code),null)) } }
	try { CHAT_AUTHORITY_WRITE_EXECUTOR.execute(task) } catch (_: Throwable) { dispatchResult(dispatcher,requestId,cancelled,completed,options.complete,storageResult(requestId,"failed","WRITE_FAILED","Storage write failed",null)) }
};

/**
 * Sets the flag of an active request and returns true; unknown, empty or already answered ids
 * return false. The running task sees the flag only at its next check, so a request can still
 * complete after cancel has returned true.
 */
val cancel: (requestId: String) -> Boolean = fun(requestId: String): Boolean {
	val flag = ACTIVE_REQUESTS.get(requestId);
	if (flag == null) {
		return false;
	}
	flag.set(true);
	return true;
};

// JS 桥接入口：把 JSONObject 形式的参数转成 options 后提交。
fun commitAtomicTextFileByJs(options: AtomicTextFileOptionsJSONObject) {
	// The wrapping lambda forwards each result to the JS object's complete callback.
	commitAtomicTextFile(AtomicTextFileOptions(options.requestId, options.rootPath, options.scope, options.relativePath,
		options.text, options.expectedBytes, options.maxBytes, options.commitId, { result ->
			options.complete(result);
		}));
}

fun commitChatAuthorityWindowByJs(options: ChatAuthorityWindowOptionsJSONObject) {
	commitChatAuthorityWindow(ChatAuthorityWindowOptions(options.requestId, options.rootPath, options.relativeDirectory,
		options.manifestFileName, options.expectedRevision, options.expectedCommitId, options.commitId, options.chunks,
		options.manifestText, { result ->
			options.complete(result);
		}));
}

fun checkCommitByJs(options: CheckChatAuthorityCommitOptionsJSONObject) {
	checkCommit(CheckChatAuthorityCommitOptions(options.requestId, options.rootPath, options.relativeDirectory,
		options.manifestFileName, options.commitId, { result ->
			options.complete(result);
		}));
}

fun operateChatAuthorityFileByJs(options: ChatAuthorityFileOperationOptionsJSONObject) {
	operateChatAuthorityFile(ChatAuthorityFileOperationOptions(options.requestId, options.rootPath, options.operation,
		options.sourceRelativePath, options.targetRelativePath, { result ->
			options.complete(result);
		}));
}

fun cancelByJs(requestId: String): Boolean {
	return cancel(requestId);
}

/**
 * Returns its argument unchanged; commitSingle passes its result data through it.
 */
fun resultData(value: UTSJSONObject): UTSJSONObject {
	return value;
}
