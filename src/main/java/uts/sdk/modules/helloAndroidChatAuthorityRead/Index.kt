/*
 * Reads a batch of named chat-storage files from an app-private, whitelisted account directory on
 * an "io" background dispatcher. It reports a result for each file, plus an optional directory
 * inventory, through one completion callback. readChatAuthorityFiles checks the arguments and
 * every requested name on the calling thread and registers a cancellation flag in ACTIVE_REQUESTS
 * under the request id; cancel sets that flag, which the worker checks before it starts and before
 * each file. Every outcome goes through completeOnce, which delivers at most one result per call
 * and unregisters the id. Name patterns decide which files may be read or listed.
 */
package uts.sdk.modules.helloAndroidChatAuthorityRead

import android.os.SystemClock
import io.dcloud.uts.*
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.console
import io.dcloud.uts.task.UTSTaskDispatcher
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

val protocolVersion: Number = 2
/**
 * Per-file cap: each request's maxBytes must be positive and at most this value.
 */
val MAX_FILE_BYTES: Number = 16 * 1024 * 1024
/**
 * Running cap on bytes actually read in one batch. A file that would push the total past it is
 * marked too-large, but later smaller files can still be read: after 20 MiB are read, a 13 MiB
 * file (33 > 32) is refused and a following 5 MiB file (25) is read.
 */
val MAX_BATCH_BYTES: Number = 32 * 1024 * 1024
/**
 * A batch of 4096 requests is accepted; 4097 is rejected as INVALID_ARGUMENT.
 */
val MAX_REQUESTS: Number = 4096
/**
 * Maps each in-flight request id to its cancellation flag. readChatAuthorityFiles adds the entry,
 * and completeOnce removes it only while it still holds the same flag object.
 */
val ACTIVE_REQUESTS = ConcurrentHashMap<String, AtomicBoolean>()

val readChatAuthorityFiles = fun(options: ReadChatAuthorityFilesOptions) {
    // completed makes sure only one result is delivered; cancellation is the flag that cancel
    // sets.
    val completed = AtomicBoolean(false)
    val cancellation = AtomicBoolean(false)
    var dispatcher: UTSTaskDispatcher? = null
    try {
        // Captured on the caller's thread so the completion can be posted back to it; if it is
        // null, completeOnce calls the callback on whichever thread finishes.
        dispatcher = UTSAndroid.getDispatcher()
    } catch (_: Throwable) {}
    val requestId = options.requestId
    // Registration happens before validation, so a duplicate id is rejected without replacing the
    // running request's flag, and completeOnce then leaves that entry in place.
    val previous = ACTIVE_REQUESTS.putIfAbsent(requestId, cancellation)
    if (requestId.length == 0 || previous != null || options.directoryPath.length == 0 || numberEquals(options.requests.length, 0) || options.requests.length > MAX_REQUESTS) {
        completeOnce(dispatcher, options, completed, cancellation, storageResult(requestId, "failed", "INVALID_ARGUMENT", "Invalid storage request", null))
        return
    }
    var index = 0
    while (index < options.requests.length) {
        val request = options.requests[index]
        // One unsafe name or out-of-range maxBytes fails the whole batch before any disk access.
        if (!isSafeReadName(request.name) || request.maxBytes <= 0 || request.maxBytes > MAX_FILE_BYTES) {
            completeOnce(dispatcher, options, completed, cancellation, storageResult(requestId, "failed", "INVALID_ARGUMENT", "Invalid storage request", null))
            return
        }
        index++
    }
    try {
        UTSAndroid.getDispatcher("io").async({
            // elapsedRealtime keeps the reported duration unaffected by wall-clock changes; timing
            // starts only once background work begins.
            val startedAt = SystemClock.elapsedRealtime()
            try {
                if (cancellation.get()) {
                    completeOnce(dispatcher, options, completed, cancellation, storageResult(requestId, "cancelled", "CANCELLED", "Storage request was cancelled", null))
                    return@async
                }
                // Canonical paths resolve symlinks and ".." segments, so the prefix checks below
                // compare real locations.
                val root = File(options.rootPath).canonicalFile
                val directory = File(options.directoryPath).canonicalFile
                if (!root.exists() || !root.isDirectory
                    || !isPrivateAppPath(root) || !directory.exists() || !directory.isDirectory
                    || !isPrivateAppPath(directory) || !isWhitelistedChatDirectory(root, directory)) {
                    completeOnce(dispatcher, options, completed, cancellation, storageResult(requestId, "failed", "PATH_NOT_ALLOWED", "Storage path is outside the allowed scope", null))
                    return@async
                }
                var inventory = UTSArray<ChatAuthorityInventoryEntry>()
                var inventoryNames: UTSArray<String>? = null
                // A null includeInventory counts as true, so only an explicit false skips the
                // listing.
                if (options.includeInventory != false) {
                    // A failed listing throws to the outer catch, which reports READ_FAILED, or
                    // CANCELLED if cancel was called.
                    val files = directory.listFiles() ?: throw UTSError("chat authority directory listing failed")
                    inventoryNames = UTSArray<String>()
                    var fileIndex = 0
                    while (fileIndex < files.size) {
                        val file = files[fileIndex]
                        val name = file.name
                        // Every listed name is kept for the missing-file check below, but only
                        // names that pass isSafeInventoryName are reported.
                        inventoryNames.push(name)
                        if (isSafeInventoryName(name)) {
                            try {
                                val isFile = file.isFile
                                // Non-files are reported with length 0.
                                val length: Number = if (isFile) file.length() else 0L
                                inventory.push(ChatAuthorityInventoryEntry(name, if (isFile) "ok" else "not-file", length, isFile))
                            } catch (_: Throwable) {
                                inventory.push(ChatAuthorityInventoryEntry(name, "read-failed", 0, false))
                            }
                        }
                        fileIndex++
                    }
                    // Ordinal String comparison gives a fixed order whatever order listFiles
                    // returned.
                    inventory.sort { left, right -> left.name.compareTo(right.name) }
                }
                val files = UTSArray<ChatAuthorityFileResult>()
                var batchBytes: Number = 0
                // Exactly one result is pushed per request, in request order.
                for (requestIndex in 0 until options.requests.length.toInt()) {
                    // A cancellation mid-batch throws away results already read and reports
                    // CANCELLED.
                    if (cancellation.get()) {
                        completeOnce(dispatcher, options, completed, cancellation, storageResult(requestId, "cancelled", "CANCELLED", "Storage request was cancelled", null))
                        return@async
                    }
                    val request = options.requests[requestIndex]
                    // Names such as "moments/chunk_000001.json" contain a slash, so they resolve
                    // into a subdirectory.
                    val logicalFile = File(directory, request.name)
                    var status = "ok"
                    var file = logicalFile
                    var usesBackup = false
                    var size: Number = 0
                    var utf8Slice = ""
                    var backupName = ""
                    try {
                        val exists = logicalFile.exists()
                        if (!exists) {
                            status = "missing"
                            // Reuse the inventory listing, or list the directory once and cache it
                            val names = inventoryNames ?: run {
                                // A listing failure here is caught per file and marks only this
                                // request read-failed.
                                val files = directory.listFiles() ?: throw UTSError("chat authority missing-file confirmation failed")
                                UTSArray<String>().also { names ->
                                    for (filteredFile in files) {
                                        names.push(filteredFile.name)
                                    }
                                }
                            }
                            inventoryNames = names
                            // The listing holds only direct children, so a nested name like
                            // "letters/thread_a.json" never matches and finds no backup; it stays
                            // missing.
                            if (names.indexOf(request.name) >= 0) {
                                // Listed but not reported as existing
                                status = "read-failed"
                            } else {
                                // Fall back to the ".previous" copy when present
                                backupName = request.name + ".previous"
                                // backupName is set even when no backup exists; the result reports
                                // it only when the backup was used and read successfully.
                                if (names.indexOf(backupName) >= 0) {
                                    file = File(directory, backupName)
                                    usesBackup = true
                                    status = "ok"
                                }
                            }
                        }
                        // Status is still ok only if the original exists or a backup was found; a
                        // directory at that name becomes not-file.
                        if (status == "ok" && !file.isFile) {
                            status = "not-file"
                        } else if (status == "ok") {
                            size = file.length()
                            if (size <= 0) {
                                status = "empty"
                            } else if (size > request.maxBytes || batchBytes + size > MAX_BATCH_BYTES) {
                                status = "too-large"
                            } else {
                                try {
                                    utf8Slice = readStrictUtf8(file, size)
                                    // The batch total grows only after a successful read, so files
                                    // that fail do not use up the budget.
                                    batchBytes += size
                                } catch (_: Throwable) {
                                    utf8Slice = ""
                                    status = "read-failed"
                                }
                            }
                        }
                    } catch (_: Throwable) {
                        // Clears partial state so a failure never reports a size, content or
                        // backup use.
                        status = "read-failed"
                        usesBackup = false
                        size = 0
                        utf8Slice = ""
                    }
                    // The backup flag and name appear only when the final status is ok; a backup
                    // that turns out empty reports false and "".
                    files.push(ChatAuthorityFileResult(
                        request.name,
                        status,
                        utf8Slice,
                        size,
                        usesBackup && status == "ok",
                        if (!usesBackup || status != "ok") "" else backupName,
                    ))
                }
                completeOnce(dispatcher, options, completed, cancellation, storageResult(
                    requestId,
                    "completed",
                    "OK",
                    "Operation completed",
                    ReadChatAuthorityFilesData(files, inventory, SystemClock.elapsedRealtime() - startedAt),
                ))
            } catch (_: Throwable) {
                // A failure after cancel is reported as CANCELLED rather than READ_FAILED.
                if (cancellation.get()) {
                    completeOnce(dispatcher, options, completed, cancellation, storageResult(requestId, "cancelled", "CANCELLED", "Storage request was cancelled", null))
                } else {
                    completeOnce(dispatcher, options, completed, cancellation, storageResult(requestId, "failed", "READ_FAILED", "Storage file read failed", null))
                }
            }
        }, null)
    } catch (_: Throwable) {
        // Reached when the io dispatcher cannot be obtained or will not accept the task.
        completeOnce(dispatcher, options, completed, cancellation, storageResult(requestId, "failed", "READ_FAILED", "Storage file read failed", null))
    }
}

/**
 * Returns true only while the id is registered. It does not complete the request itself: the
 * worker sees the flag at its next check, and if it has passed the last check it still completes
 * normally.
 */
val cancel = fun(requestId: String): Boolean {
    val token = ACTIVE_REQUESTS.get(requestId) ?: return false
    token.set(true)
    return true
}

fun storageResult(requestId: String, status: String, code: String, message: String, data: ReadChatAuthorityFilesData?): NativeFileStorageResult {
    // The two flags come only from the code; every code this file passes yields false for both.
    return NativeFileStorageResult(requestId, status, code, message, code == "NO_SPACE", code == "COMMIT_UNKNOWN", data)
}

fun logCallbackFailure(error: Throwable) {
    console.log("native storage completion callback failed: " + error.message)
}

fun isManifestName(name: String): Boolean {
    // Accepts a chat or group manifest with any number of ".tmp" suffixes or one ".bak", for
    // example "group_msgs_a1.json.tmp.tmp".
    return UTSRegExp("^(chat_msgs|group_msgs)_[A-Za-z0-9_-]+\\.json(?:(?:\\.tmp)+|\\.bak)?$", "").test(name)
}

fun isChunkName(name: String): Boolean {
    // Revision and index each need at least six digits, for example
    // "chat_msgs_x_chunk_r000001_000002.json", with an optional ".tmp".
    return UTSRegExp("^(chat_msgs|group_msgs)_[A-Za-z0-9_-]+_chunk_r[0-9]{6,}_[0-9]{6,}\\.json(?:\\.tmp)?$", "").test(name)
}

fun isMomentsFileName(name: String): Boolean {
    // Chunk names include the "moments/" subdirectory prefix, so they are read through a nested
    // path.
    return UTSRegExp("^(moments_index\\.json|moments_pending_commit\\.json|moments_deleted_tombstones\\.json)(\\.(tmp|bak))?$|^moments\\/chunk_[0-9]{6,}\\.json(\\.(tmp|bak))?$", "").test(name)
}

fun isControlName(name: String): Boolean {
    return UTSRegExp("^(?:conversation_deletion_tombstones|chat_message_deletions)\\.json(?:\\.tmp|\\.bak)?$", "").test(name)
}

fun isSafeReadName(name: String): Boolean {
    if (
        isControlName(name)
        || isManifestName(name)
        || isChunkName(name)
        || isMomentsFileName(name)
        || UTSRegExp("^(letter_index\\.json|letter_deleted_tombstones\\.json|letter_pending_commit\\.json)(\\.bak)?$|^letters\\/thread_[A-Za-z0-9_-]+\\.json(\\.bak)?$", "").test(name)
        || UTSRegExp("^pending_replies\\.json(?:\\.bak)?$", "").test(name)
        || UTSRegExp("^data_(chats|groups)(?:\\.pre_split_backup)?\\.json$", "").test(name)
        || UTSRegExp("^(chat_msgs|group_msgs)_[A-Za-z0-9_-]+\\.json\\.broken-[0-9]+$", "").test(name)
    ) return true
    // ".previous" is 9 characters; it is stripped and the rest checked again, so
    // "chat_msgs_a.json.previous" passes. The call is recursive, so repeated suffixes pass too.
    if (name.endsWith(".previous")) return isSafeReadName(name.substring(0, name.length - 9))
    // ".recovery-previous" is 18 characters; here only a plain manifest with no .tmp or .bak
    // suffix qualifies.
    if (name.endsWith(".recovery-previous")) return UTSRegExp("^(chat_msgs|group_msgs)_[A-Za-z0-9_-]+\\.json$", "").test(name.substring(0, name.length - 18))
    return false
}

fun isSafeInventoryName(name: String): Boolean {
    if (isSafeReadName(name)) return true
    if (name.endsWith(".previous")) return isSafeReadName(name.substring(0, name.length - 9))
    // Broader than the read rule: any manifest variant, including .tmp and .bak forms, may carry
    // this suffix in the inventory.
    if (name.endsWith(".recovery-previous")) return isManifestName(name.substring(0, name.length - 18))
    return false
}

fun isPrivateAppPath(directory: File): Boolean {
    // Without an app context every path is refused, which ends in PATH_NOT_ALLOWED.
    val context = UTSAndroid.getAppContext() ?: return false
    val path = directory.canonicalPath
    val dataDir = File(context.applicationInfo.dataDir).canonicalPath
    // Adding the separator stops a sibling such as "/data/appx2" from matching "/data/appx". The
    // path may be the app data directory itself or lie under it.
    if (path != dataDir && !path.startsWith(dataDir + File.separator)) {
        // The parent of getExternalFilesDir(null) is the package's external directory, the second
        // accepted tree.
        val external = context.getExternalFilesDir(null) ?: return false
        val androidData = external.parentFile ?: return false
        val androidDataPath = androidData.canonicalPath
        if (path != androidDataPath && !path.startsWith(androidDataPath + File.separator)) return false
    }
    return true
}

fun isWhitelistedChatDirectory(root: File, directory: File): Boolean {
    // Trailing separators are stripped first, so root "/" gives base "/xingkou_accounts/".
    val base = root.canonicalPath.replace(UTSRegExp("[\\\\/]+$", ""), "") + File.separator + "xingkou_accounts" + File.separator
    val target = directory.canonicalPath
    if (!target.startsWith(base)) return false
    val relative = target.substring(base.length)
    // The directory must be a direct child of the base: "/r/xingkou_accounts/ab12_3" passes, while
    // "/r/xingkou_accounts/ab/cd" fails because of the separator.
    return relative.length > 0 && relative.indexOf(File.separator) < 0 && UTSRegExp("^[A-Fa-f0-9_]+$", "").test(relative)
}

fun completeOnce(
    dispatcher: UTSTaskDispatcher?,
    options: ReadChatAuthorityFilesOptions,
    completed: AtomicBoolean,
    cancellation: AtomicBoolean,
    result: NativeFileStorageResult,
) {
    // The first caller wins; later outcomes, such as a cancel racing with completion, are dropped.
    if (completed.compareAndSet(false, true)) {
        val current = ACTIVE_REQUESTS[options.requestId]
        // Removes the id only if it still maps to this call's flag, so a rejected duplicate does
        // not unregister the active request. Removal comes before the callback, so the id can be
        // reused from inside it.
        if (current === cancellation) ACTIVE_REQUESTS.remove(options.requestId)
        try {
            if (dispatcher == null) throw UTSError("caller dispatcher unavailable")
            dispatcher.async({
                try {
                    // Callback exceptions are logged and never reach the dispatcher or the worker.
                    options.complete(result)
                } catch (error: Throwable) {
                    logCallbackFailure(error)
                }
            }, null)
        } catch (_: Throwable) {
            // Deliver on the current thread when the caller's dispatcher is unusable
            try {
                options.complete(result)
            } catch (error: Throwable) {
                logCallbackFailure(error)
            }
        }
    }
}

// Reads exactly `size` bytes and rejects anything that is not valid UTF-8
fun readStrictUtf8(file: File, size: Number): String {
    // Earlier checks keep size at or below MAX_FILE_BYTES, so the Int conversion cannot overflow.
    val byteLength = size.toInt()
    var input: FileInputStream? = null
    try {
        input = FileInputStream(file)
        val bytes = ByteArray(byteLength)
        var offset = 0
        while (offset < bytes.size) {
            val count = input.read(bytes, offset, bytes.size - offset)
            // End of stream before size bytes means the file shrank after length() was read.
            if (count < 0) {
                break
            }
            // A zero count would loop forever, so it is treated as an error.
            if (count == 0) {
                throw UTSError("chat authority read made no progress")
            }
            offset += count
        }
        // Bytes beyond size are never read. If the file grew, the cut may split a multibyte
        // character, which the decoder then rejects.
        if (offset != bytes.size) {
            throw UTSError("chat authority read was incomplete")
        }
        val decoder = Charsets.UTF_8.newDecoder()
        // REPORT makes decode throw on bad bytes instead of quietly replacing them.
        decoder.onMalformedInput(CodingErrorAction.REPORT)
        decoder.onUnmappableCharacter(CodingErrorAction.REPORT)
        val content = decoder.decode(ByteBuffer.wrap(bytes)).toString()
        // Re-encoding must give back exactly the bytes read, a final cross-check on the decoded
        // text.
        if (content.toByteArray(Charsets.UTF_8).size != byteLength) {
            throw UTSError("chat authority UTF-8 byte length mismatch")
        }
        return content
    } finally {
        try {
            // A close failure is swallowed so it cannot hide the returned content or the original
            // error.
            input?.close()
        } catch (_: Throwable) {}
    }
}

fun readChatAuthorityFilesByJs(options: ReadChatAuthorityFilesOptionsJSONObject) {
    // Copies the JSON options into typed options and forwards the result to the JSON object's
    // complete callback.
    readChatAuthorityFiles(ReadChatAuthorityFilesOptions(options.requestId, options.rootPath, options.directoryPath, options.requests, options.includeInventory) { result ->
        options.complete(result)
    })
}

fun cancelByJs(requestId: String): Boolean {
    return cancel(requestId)
}
