/*
 * Keeps per-account, generation-numbered copies of up to seven JSON data files in app-private
 * Android storage, and picks the live copy through small JSON pointer files. prepareVersionBatch
 * validates a whole batch and writes and fsyncs the data files and a manifest into a fresh
 * versions/<generation> directory. It then writes a candidate pointer and, after the first
 * generation, a recovery pointer, and leaves current.json alone. replacePointer later renames that
 * prepared candidate over current.json. readVersionBatch follows current.json or the recovery
 * pointer back to the version files. Each public entry point catches every Throwable and returns a
 * structured result object.
 */
package uts.sdk.modules.helloMainDataVersionPointer

import android.os.SystemClock
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.util.Log
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no mutable state between calls: each call derives its paths from its arguments and from
 * the filesystem, and the only shared data is the read-only constants and allow-list below.
 */
object MainDataVersionPointerNative {
  private const val LOG_TAG = "XK-MDV"

  /**
   * Extra path level between the document root and the account directories in the normal layout;
   * the debug layout skips it, as accountDirectory shows.
   */
  private const val DATA_ROOT = "xingkou_accounts"

  private const val MAIN_DATA_DIRECTORY = "main_data_v1"

  private const val VERSION_DIRECTORY = "versions"

  /**
   * Name the document root itself must carry when debugDirectory is requested, and also the folder
   * debugBarrier uses for its handshake files.
   */
  private const val DEBUG_DIRECTORY = "main-data-version-pointer-debug"

  /**
   * Live pointer: readVersionBatch reads it for source "current", and replacePointer replaces it.
   */
  private const val CURRENT_POINTER_FILE = "current.json"

  /**
   * prepareBatch writes this candidate, and replacePointer renames it onto current.json, so after
   * a successful commit the file is gone until the next prepare.
   */
  private const val CANDIDATE_POINTER_FILE = "current.json.commit-tmp"

  /**
   * Pointer to the base generation. prepareBatch writes it only when the base generation is not
   * all zeros, and readVersionBatch reads it for source "recovery".
   */
  private const val RECOVERY_POINTER_FILE = "current.json.recovery"

  /**
   * Shared scratch name used by writePointerAtomically. The candidate and recovery pointers both
   * pass through this same file, one after the other, so the two writes must not overlap.
   */
  private const val POINTER_PREPARE_TEMP_FILE = "current.json.prepare-tmp"

  /**
   * Cap per data file (16 MiB), applied both when a batch is written and when a version file is
   * read.
   */
  private const val MAX_FILE_BYTES = 16 * 1024 * 1024

  /**
   * Cap for pointer and manifest text (2 MiB), on both write and read.
   */
  private const val MAX_CONTROL_FILE_BYTES = 2 * 1024 * 1024

  /**
   * Cap on the summed size of all entries in one prepared batch (32 MiB). prepareBatch adds the
   * sizes up in a Long, so the sum itself cannot overflow.
   */
  private const val MAX_DATA_BATCH_BYTES = 32 * 1024 * 1024

  /**
   * Allow-list of batch keys, each with the fixed file name it is stored under. Any key not listed
   * is rejected in pointers, manifests and batches, and the map's size of seven bounds how many
   * entries those may hold. Pointer iteration follows the JSON object's key order and batch writes
   * follow the array order, not the order of this map.
   */
  private val dataFiles = linkedMapOf(
    "chats" to "data_chats.json",
    "groups" to "data_groups.json",
    "wordCardsStructure" to "data_wordcards.json",
    "messagesStructure" to "data_messages.json",
    "settings" to "data_settings.json",
    "userProfile" to "data_userprofile.json",
    "globalStickers" to "data_stickers.json"
  )

  /**
   * Appends the calling thread's name and any details to the event; a failure inside Log itself is
   * swallowed.
   */
  private fun logInfo(event: String, details: String = "") {
    try {
      val suffix = if (details.isNotEmpty()) " $details" else ""
      Log.i(LOG_TAG, "$event thread=${Thread.currentThread().name}$suffix")
    } catch (_: Throwable) {
      // Logging is diagnostic only and must never affect pointer behavior.
    }
  }

  /**
   * Logs only the exception's simple class name, never its message or stack trace, next to the
   * event and details.
   */
  private fun logError(event: String, error: Throwable, details: String = "") {
    try {
      val suffix = if (details.isNotEmpty()) " $details" else ""
      Log.e(
        LOG_TAG,
        "$event thread=${Thread.currentThread().name}$suffix errorType=${error.javaClass.simpleName}"
      )
    } catch (_: Throwable) {
      // The caller still returns its structured failure result.
    }
  }

  /**
   * Success shape for replacePointer: status "committed" with an empty code and message.
   */
  private fun commitSuccess(): MainDataVersionPointerNativeResult {
    logInfo("native-commit-result", "ok=true code=COMMITTED")
    return MainDataVersionPointerNativeResult(
      ok = true,
      status = "committed",
      code = "",
      message = ""
    )
  }

  /**
   * Failure shape for replacePointer. The code carries the machine-readable reason, such as
   * INVALID_ARGUMENT or POST_COMMIT_VERIFY_FAILED.
   */
  private fun commitFailure(code: String, message: String): MainDataVersionPointerNativeResult {
    logInfo("native-commit-result", "ok=false code=$code")
    return MainDataVersionPointerNativeResult(
      ok = false,
      status = "failed",
      code = code,
      message = message
    )
  }

  /**
   * Builds every readVersionBatch result and logs a one-line summary. pointerText and generation
   * stay empty for failures that happen before the pointer has been read and parsed.
   */
  private fun readResult(
    ok: Boolean,
    status: String,
    code: String,
    source: String,
    generation: String = "",
    pointerText: String = "",
    files: Array<MainDataVersionNativeBatchReadFileResult> = emptyArray(),
    failedKey: String = "",
    stage: String = "",
    message: String = ""
  ): MainDataVersionNativeBatchReadResult {
    logInfo(
      "native-read-result",
      "source=$source ok=$ok code=$code stage=$stage failedKey=$failedKey fileCount=${files.size}"
    )
    return MainDataVersionNativeBatchReadResult(
      ok = ok,
      status = status,
      code = code,
      source = source,
      generation = generation,
      pointerText = pointerText,
      files = files,
      failedKey = failedKey,
      stage = stage,
      message = message
    )
  }

  /**
   * Builds every prepareVersionBatch result. failedKey names the batch key when a single entry
   * caused the failure and stays empty otherwise.
   */
  private fun prepareResult(
    ok: Boolean,
    status: String,
    code: String,
    failedKey: String = "",
    stage: String = "",
    message: String = ""
  ): MainDataVersionNativeBatchPrepareResult {
    logInfo(
      "native-prepare-result",
      "ok=$ok code=$code stage=$stage failedKey=$failedKey"
    )
    return MainDataVersionNativeBatchPrepareResult(
      ok = ok,
      status = status,
      code = code,
      failedKey = failedKey,
      stage = stage,
      message = message
    )
  }

  /**
   * Accepts 1 to 128 characters drawn from letters, digits, dot, underscore, colon and hyphen. At
   * most 128 characters means the length always fits the three-digit suffix that validAccount
   * expects.
   */
  private fun safeAccountId(accountId: String): Boolean {
    return Regex("^[A-Za-z0-9._:-]{1,128}$").matches(accountId)
  }

  /**
   * Mixes each UTF-16 code unit into a 32-bit hash by xor then multiply, and Int overflow wraps
   * silently. The result is formatted as exactly eight lowercase hex digits; %08x prints a
   * negative Int as its two's-complement bits, so no minus sign appears.
   */
  private fun hashAccountPart(value: String): String {
    var hash = 0x811c9dc5.toInt()
    for (character in value) {
      hash = hash xor character.code
      hash *= 0x01000193
    }
    return String.format(Locale.US, "%08x", hash)
  }

  /**
   * The token is hash(id)_hash(reversed id)_length, so an id of 5 characters gives the shape
   * xxxxxxxx_yyyyyyyy_5. It depends on the id alone, which lets validAccount recompute it and
   * compare.
   */
  private fun accountTokenFor(accountId: String): String {
    val reversed = accountId.reversed()
    return "${hashAccountPart(accountId)}_${hashAccountPart(reversed)}_${accountId.length}"
  }

  /**
   * Every public operation runs this first. The id must pass safeAccountId, the token must have
   * the exact shape, and it must equal the freshly computed token. A mismatch is reported as
   * ACCOUNT_CHANGED, except in replacePointer, which reports INVALID_ARGUMENT.
   */
  private fun validAccount(accountToken: String, accountId: String): Boolean {
    return safeAccountId(accountId) &&
      Regex("^[a-f0-9]{8}_[a-f0-9]{8}_[0-9]{1,3}$").matches(accountToken) &&
      accountToken == accountTokenFor(accountId)
  }

  /**
   * Accepts a canonical directory equal to or below the app's data directory, or equal to or below
   * the parent of the app's external files directory. Returns false when there is no app context
   * or the external files directory is unavailable.
   */
  private fun privateAppDirectory(directory: File): Boolean {
    val context = UTSAndroid.getAppContext() ?: return false
    val canonical = directory.canonicalFile
    val internal = File(context.applicationInfo.dataDir).canonicalFile
    // Appending the separator keeps a sibling whose name merely starts with the data directory's
    // name from matching.
    if (canonical != internal && !canonical.path.startsWith(internal.path + File.separator)) {
      val external = context.getExternalFilesDir(null)?.parentFile?.canonicalFile ?: return false
      return canonical == external || canonical.path.startsWith(external.path + File.separator)
    }
    return true
  }

  /**
   * Turns the caller's root path into a canonical directory. It must exist, be a readable
   * directory and lie inside private app storage, and writing additionally needs write permission.
   * Any exception yields null.
   */
  private fun documentRoot(documentRootPath: String, writing: Boolean): File? {
    if (documentRootPath.isEmpty()) return null
    return try {
      val root = File(documentRootPath)
      val canonical = root.canonicalFile
      if (!canonical.exists() || !canonical.isDirectory || !canonical.canRead()) return null
      if (!privateAppDirectory(canonical)) return null
      // A path reached through a symbolic link, or containing . or .. segments, differs from its
      // canonical form and is refused.
      if (root.absoluteFile.path != canonical.path) return null
      if (writing && !canonical.canWrite()) return null
      canonical
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * The debug layout is usable only in debuggable packages, and only when the root folder is named
   * exactly DEBUG_DIRECTORY. The normal layout refuses a root with that name, so the two layouts
   * never share a root.
   */
  private fun selectedRoot(documentRootPath: String, writing: Boolean, debugDirectory: Boolean): File? {
    if (debugDirectory && !isDebugBuild()) return null
    val root = documentRoot(documentRootPath, writing) ?: return null
    if (debugDirectory && root.name != DEBUG_DIRECTORY) return null
    if (!debugDirectory && root.name == DEBUG_DIRECTORY) return null
    return root
  }

  /**
   * Normal layout: <root>/DATA_ROOT/<token>; debug layout: <root>/<token>.
   */
  private fun accountDirectory(root: File, accountToken: String, debugDirectory: Boolean = false): File {
    return if (debugDirectory) File(root, accountToken) else File(File(root, DATA_ROOT), accountToken)
  }

  /**
   * Both pointer files and the versions directory live in this directory.
   */
  private fun mainDataDirectory(root: File, accountToken: String, debugDirectory: Boolean = false): File {
    return File(accountDirectory(root, accountToken, debugDirectory), MAIN_DATA_DIRECTORY)
  }

  private fun pathIsInside(root: File, file: File): Boolean {
    val canonical = file.canonicalFile
    val rootPath = root.canonicalFile.path
    return canonical.path.startsWith(rootPath + File.separator)
  }

  /**
   * The absolute and canonical forms of the path must be identical, which fails for any symbolic
   * link or . or .. segment along it. The path must also lie strictly below the root, so the root
   * itself is rejected. Canonicalisation resolves the existing part of a path, so a file that does
   * not exist yet is still checked through its existing ancestors. Exceptions yield false.
   */
  private fun noSymlinkEscape(root: File, file: File): Boolean {
    return try {
      val rootCanonical = root.canonicalFile
      val absolute = file.absoluteFile
      val canonical = file.canonicalFile
      absolute.path == canonical.path && canonical.path.startsWith(rootCanonical.path + File.separator)
    } catch (_: Throwable) {
      false
    }
  }

  /**
   * Only versions/<twenty digits>/<the file name registered for this key> passes; for key "chats"
   * that is versions/, twenty digits, then /data_chats.json. Regex.escape makes the dots in the
   * file name match literally. Unknown keys fail.
   */
  private fun safeVersionRelativePath(relativePath: String, key: String): Boolean {
    val fileName = dataFiles[key] ?: return false
    return Regex("^versions/[0-9]{20}/${Regex.escape(fileName)}$").matches(relativePath)
  }

  /**
   * Encodes with a reporting encoder, so text containing an unpaired surrogate yields null instead
   * of being silently replaced. The returned array holds exactly the encoded bytes, and
   * prepareBatch compares their count with expectedBytes.
   */
  private fun strictUtf8(text: String): ByteArray? {
    return try {
      Charsets.UTF_8
        .newEncoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .encode(CharBuffer.wrap(text))
        .let { buffer -> ByteArray(buffer.remaining()).also(buffer::get) }
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * Decodes with errors reported, so any malformed byte sequence makes the whole file unreadable
   * (null) instead of producing replacement characters.
   */
  private fun decodeUtf8(bytes: ByteArray): String? {
    return try {
      Charsets.UTF_8
        .newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * Returns content only for a regular file whose length is between 1 and maximumBytes, so an
   * empty file counts as unavailable. It reads until exactly that many bytes have arrived.
   */
  private fun readExactBytes(file: File, maximumBytes: Int): ByteArray? {
    val startedAt = SystemClock.elapsedRealtime()
    logInfo("native-file-read-enter", "file=${file.name} maxBytes=$maximumBytes")
    var stream: FileInputStream? = null
    return try {
      if (!file.exists() || !file.isFile || file.length() <= 0 || file.length() > maximumBytes) {
        logInfo(
          "native-file-read-result",
          "file=${file.name} ok=false code=FILE_UNAVAILABLE elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
        )
        return null
      }
      val expected = file.length().toInt()
      val bytes = ByteArray(expected)
      stream = FileInputStream(file)
      var count = 0
      while (count < expected) {
        val next = stream.read(bytes, count, expected - count)
        // End of stream or a zero-length read stops the loop; the count check below then turns the
        // short read into a failure.
        if (next <= 0) break
        count += next
      }
      // The length is checked again after reading, so a file that grew or shrank during the read
      // is rejected even when the expected count arrived.
      val result = if (count == expected && file.length() == expected.toLong()) bytes else null
      logInfo(
        "native-file-read-result",
        "file=${file.name} ok=${result != null} bytes=$count elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
      )
      result
    } catch (error: Throwable) {
      logError(
        "native-file-read-exception",
        error,
        "file=${file.name} elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
      )
      null
    } finally {
      try {
        stream?.close()
      } catch (_: Throwable) {
        // Close failure cannot change the validated read result.
      }
    }
  }

  /**
   * Produces 64 lowercase hex characters. Masking with 0xff keeps negative bytes from printing as
   * sign-extended values.
   */
  private fun sha256Hex(bytes: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
    return digest.joinToString("") { String.format(Locale.US, "%02x", it.toInt() and 0xff) }
  }

  /**
   * Null on any size, read or UTF-8 failure; callers cannot tell which of these happened.
   */
  private fun readText(file: File, maximumBytes: Int): String? {
    return readExactBytes(file, maximumBytes)?.let(::decodeUtf8)
  }

  /**
   * Proves absence instead of assuming it. It walks up from the file to the first ancestor that
   * exists, lists that ancestor, and reports missing only if the child's name is absent from the
   * listing. For root/a/b/c where only root/a exists, it lists root/a and answers whether b is
   * absent. An existing step, an unreadable ancestor, a failed listing or reaching the root path
   * all return false, and both callers then report READ_FAILED.
   */
  private fun confirmedMissing(file: File, root: File): Boolean {
    var current = file.absoluteFile
    val rootPath = root.absoluteFile.path
    while (current.path != rootPath) {
      if (current.exists()) return false
      val parent = current.parentFile ?: return false
      if (parent.exists()) {
        if (!parent.isDirectory || !parent.canRead()) return false
        val names = parent.list() ?: return false
        return !names.contains(current.name)
      }
      current = parent
    }
    return false
  }

  /**
   * Maps source "current" or "recovery" to its file in the main data directory. Any other source,
   * or a path that fails noSymlinkEscape, gives null.
   */
  private fun readPointerPath(root: File, token: String, source: String, debugDirectory: Boolean): File? {
    if (source != "current" && source != "recovery") return null
    val main = mainDataDirectory(root, token, debugDirectory)
    val name = if (source == "current") CURRENT_POINTER_FILE else RECOVERY_POINTER_FILE
    val file = File(main, name)
    return file.takeIf { noSymlinkEscape(root, it) }
  }

  /**
   * A pointer passes only when its accountId equals the caller's id and its generation is exactly
   * twenty digits, equal to the required one when one is given. Its files object must hold at most
   * seven entries, each under an allowed key with a path that fits that key. An empty files object
   * passes.
   */
  private fun validPointerPaths(pointer: JSONObject, accountId: String, generation: String = ""): Boolean {
    if (pointer.optString("accountId") != accountId) return false
    val pointerGeneration = pointer.optString("generation")
    if (!Regex("^[0-9]{20}$").matches(pointerGeneration)) return false
    if (generation.isNotEmpty() && pointerGeneration != generation) return false
    val files = pointer.optJSONObject("files") ?: return false
    var count = 0
    val keys = files.keys()
    while (keys.hasNext()) {
      val key = keys.next()
      if (!dataFiles.containsKey(key)) return false
      val item = files.optJSONObject(key) ?: return false
      if (!safeVersionRelativePath(item.optString("path"), key)) return false
      count += 1
      if (count > dataFiles.size) return false
    }
    return true
  }

  /**
   * Applies the same per-entry checks to a manifest's entries object. Here the generation must
   * equal the given one exactly instead of merely having twenty digits.
   */
  private fun validManifestPaths(manifest: JSONObject, accountId: String, generation: String): Boolean {
    if (manifest.optString("accountId") != accountId || manifest.optString("generation") != generation) {
      return false
    }
    val entries = manifest.optJSONObject("entries") ?: return false
    var count = 0
    val keys = entries.keys()
    while (keys.hasNext()) {
      val key = keys.next()
      if (!dataFiles.containsKey(key)) return false
      val entry = entries.optJSONObject(key) ?: return false
      if (!safeVersionRelativePath(entry.optString("path"), key)) return false
      count += 1
      if (count > dataFiles.size) return false
    }
    return true
  }

  /**
   * Parses and validates in one step; malformed JSON and failed checks both give null.
   */
  private fun validatePointerText(text: String, accountId: String, generation: String = ""): JSONObject? {
    return try {
      JSONObject(text).takeIf { validPointerPaths(it, accountId, generation) }
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * Validates the arguments, reads the chosen pointer, then loads each file the pointer lists. A
   * failure before the per-file loop returns at once. Inside the loop a missing or unreadable file
   * is recorded and the loop goes on, so a failed result still lists every key, with failedKey set
   * to the first one that failed.
   */
  private fun readBatch(
    documentRootPath: String,
    accountToken: String,
    accountId: String,
    source: String,
    expectedGeneration: String,
    debugDirectory: Boolean,
    reuseKeysText: String
  ): MainDataVersionNativeBatchReadResult {
    val startedAt = SystemClock.elapsedRealtime()
    // Parses a comma-separated list, trimming blanks and dropping empties; "chats, ,groups"
    // becomes {chats, groups}.
    val reuseKeys = reuseKeysText
      .split(",")
      .map { it.trim() }
      .filter { it.isNotEmpty() }
      .toSet()
    logInfo(
      "native-read-enter",
      "source=$source expectedGeneration=${expectedGeneration.isNotEmpty()} reuseKeys=${reuseKeys.size}"
    )
    if (!validAccount(accountToken, accountId)) {
      return readResult(
        ok = false,
        status = "failed",
        code = "ACCOUNT_CHANGED",
        source = source,
        stage = "account-token",
        message = "account token does not match account"
      )
    }
    if (source != "current" && source != "recovery") {
      return readResult(
        ok = false,
        status = "failed",
        code = "INVALID_ARGUMENT",
        source = source,
        stage = "read-arguments",
        message = "unsupported pointer source"
      )
    }
    // An empty expectedGeneration turns off the stale check further down; a non-empty one must be
    // twenty digits.
    if (expectedGeneration.isNotEmpty() && !Regex("^[0-9]{20}$").matches(expectedGeneration)) {
      return readResult(
        ok = false,
        status = "failed",
        code = "INVALID_ARGUMENT",
        source = source,
        stage = "read-arguments",
        message = "expected generation is invalid"
      )
    }
    // Reading needs only read access to the root, not write permission.
    val root = selectedRoot(documentRootPath, false, debugDirectory) ?: return readResult(
      ok = false,
      status = "failed",
      code = "CAPABILITY_UNAVAILABLE",
      source = source,
      stage = "document-root",
      message = "private persistent root is unavailable"
    )
    val pointerFile = readPointerPath(root, accountToken, source, debugDirectory) ?: return readResult(
      ok = false,
      status = "failed",
      code = "INVALID_POINTER",
      source = source,
      stage = "pointer-path",
      message = "pointer path is unsafe"
    )
    logInfo("native-pointer-read-start", "file=${pointerFile.name} source=$source")
    // Absence becomes MISSING_POINTER only when confirmedMissing proves it. Otherwise the pointer
    // may exist but be unlistable, so the result is READ_FAILED.
    if (!pointerFile.exists()) {
      return if (confirmedMissing(pointerFile, root)) {
        readResult(
          ok = false,
          status = "missing",
          code = "MISSING_POINTER",
          source = source,
          stage = "read-pointer",
          message = "pointer does not exist"
        )
      } else {
        readResult(
          ok = false,
          status = "failed",
          code = "READ_FAILED",
          source = source,
          stage = "read-pointer",
          message = "pointer absence could not be confirmed"
        )
      }
    }
    if (!pointerFile.isFile) {
      return readResult(
        ok = false,
        status = "failed",
        code = "INVALID_POINTER",
        source = source,
        stage = "read-pointer",
        message = "pointer is not a regular file"
      )
    }
    val pointerText = readText(pointerFile, MAX_CONTROL_FILE_BYTES) ?: return readResult(
      ok = false,
      status = "failed",
      code = "READ_FAILED",
      source = source,
      stage = "read-pointer",
      message = "pointer could not be read as bounded UTF-8 text"
    )
    logInfo(
      "native-pointer-read-done",
      "file=${pointerFile.name} bytes=${pointerFile.length()} source=$source"
    )
    // Unlike the earlier failures, this one includes the raw pointer text in its result.
    val pointer = validatePointerText(pointerText, accountId) ?: return readResult(
      ok = false,
      status = "failed",
      code = "INVALID_POINTER",
      source = source,
      pointerText = pointerText,
      stage = "validate-pointer-paths",
      message = "pointer contains an unsafe account or version path"
    )
    val generation = pointer.optString("generation")
    // STALE_BASE means the pointer now names a different generation than the caller expected. For
    // example, the caller expected generation 41 and the pointer now says 42, both written as
    // twenty-digit strings.
    if (expectedGeneration.isNotEmpty() && expectedGeneration != generation) {
      return readResult(
        ok = false,
        status = "failed",
        code = "STALE_BASE",
        source = source,
        generation = generation,
        pointerText = pointerText,
        stage = "expected-generation",
        message = "pointer generation changed"
      )
    }
    val files = pointer.optJSONObject("files") ?: return readResult(
      ok = false,
      status = "failed",
      code = "INVALID_POINTER",
      source = source,
      generation = generation,
      pointerText = pointerText,
      stage = "validate-pointer-paths",
      message = "pointer files are missing"
    )
    val results = mutableListOf<MainDataVersionNativeBatchReadFileResult>()
    var firstFailedKey = ""
    val keys = files.keys()
    while (keys.hasNext()) {
      val key = keys.next()
      val item = files.optJSONObject(key)
      val relativePath = item?.optString("path").orEmpty()
      if (!safeVersionRelativePath(relativePath, key)) {
        return readResult(
          ok = false,
          status = "failed",
          code = "INVALID_POINTER",
          source = source,
          generation = generation,
          pointerText = pointerText,
          stage = "validate-version-path",
          message = "pointer contains an unsafe version path"
        )
      }
      val dataPath = if (debugDirectory) accountToken else "$DATA_ROOT/$accountToken"
      val versionFile = File(root, "$dataPath/$MAIN_DATA_DIRECTORY/$relativePath")
      // The final path is checked as well, because a directory inside the account tree could
      // itself be a symbolic link.
      if (!noSymlinkEscape(root, versionFile)) {
        return readResult(
          ok = false,
          status = "failed",
          code = "INVALID_POINTER",
          source = source,
          generation = generation,
          pointerText = pointerText,
          stage = "validate-version-path",
          message = "version path escapes the private root"
        )
      }
      // A missing file becomes status "missing" with code VERSION_FILE_FAILED only when its
      // absence is proven. Unproven absence becomes "failed" with READ_FAILED, and the overall
      // result code follows whatever the first failed key received.
      if (!versionFile.exists()) {
        val missing = confirmedMissing(versionFile, root)
        val code = if (missing) "VERSION_FILE_FAILED" else "READ_FAILED"
        logInfo(
          "native-version-file-result",
          "file=${versionFile.name} status=${if (missing) "missing" else "failed"} code=$code bytes=0"
        )
        if (firstFailedKey.isEmpty()) firstFailedKey = key
        results.add(
          MainDataVersionNativeBatchReadFileResult(
            key = key,
            status = if (missing) "missing" else "failed",
            text = "",
            code = code,
            message = "version file is unavailable"
          )
        )
        continue
      }
      if (!versionFile.isFile) {
        logInfo(
          "native-version-file-result",
          "file=${versionFile.name} status=failed code=VERSION_FILE_FAILED bytes=0"
        )
        if (firstFailedKey.isEmpty()) firstFailedKey = key
        results.add(
          MainDataVersionNativeBatchReadFileResult(
            key = key,
            status = "failed",
            text = "",
            code = "VERSION_FILE_FAILED",
            message = "version path is not a regular file"
          )
        )
        continue
      }
      val expectedBytes = item?.optLong("bytes", -1L) ?: -1L
      // Reuse is decided by size alone. The key must be listed by the caller, and the pointer must
      // carry a non-negative "bytes" that equals the file length on disk. Content is not read or
      // hashed, so a reused entry has empty text and no digest.
      if (reuseKeys.contains(key) && expectedBytes >= 0 && versionFile.length() == expectedBytes) {
        logInfo(
          "native-version-file-result",
          "file=${versionFile.name} status=reused code= bytes=${versionFile.length()}"
        )
        results.add(
          MainDataVersionNativeBatchReadFileResult(
            key = key,
            status = "reused",
            text = "",
            code = "",
            message = ""
          )
        )
        continue
      }
      // The file is read under the 16 MiB cap. An empty file, an oversized file, a size change
      // during the read or invalid UTF-8 all end in the same VERSION_FILE_FAILED entry.
      val versionBytes = readExactBytes(versionFile, MAX_FILE_BYTES)
      val text = versionBytes?.let(::decodeUtf8)
      if (versionBytes == null || text == null) {
        logInfo(
          "native-version-file-result",
          "file=${versionFile.name} status=failed code=VERSION_FILE_FAILED bytes=${versionFile.length()}"
        )
        if (firstFailedKey.isEmpty()) firstFailedKey = key
        results.add(
          MainDataVersionNativeBatchReadFileResult(
            key = key,
            status = "failed",
            text = "",
            code = "VERSION_FILE_FAILED",
            message = "version file read failed"
          )
        )
        continue
      }
      logInfo(
        "native-version-file-result",
        "file=${versionFile.name} status=read code= bytes=${versionFile.length()}"
      )
      // Only freshly read entries carry a digest, computed over the exact bytes that were decoded
      // into text.
      results.add(
        MainDataVersionNativeBatchReadFileResult(
          key = key,
          status = "read",
          text = text,
          code = "",
          message = "",
          digest = sha256Hex(versionBytes)
        )
      )
    }
    // The overall code is READ_FAILED only when the first failing key had unproven absence. Every
    // other first failure, including a proven missing file, yields VERSION_FILE_FAILED. The
    // per-file results, successful reads included, are still returned.
    if (firstFailedKey.isNotEmpty()) {
      val failure = results.firstOrNull { it.key == firstFailedKey }
      val code = if (failure?.code == "READ_FAILED") {
        "READ_FAILED"
      } else {
        "VERSION_FILE_FAILED"
      }
      return readResult(
        ok = false,
        status = "failed",
        code = code,
        source = source,
        generation = generation,
        pointerText = pointerText,
        files = results.toTypedArray(),
        failedKey = firstFailedKey,
        stage = "read-version-files",
        message = "one or more version files could not be read"
      )
    }
    logInfo(
      "native-read-complete",
      "source=$source generationPresent=true fileCount=${results.size} " +
        "elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
    )
    return readResult(
      ok = true,
      status = "read",
      code = "",
      source = source,
      generation = generation,
      pointerText = pointerText,
      files = results.toTypedArray()
    )
  }

  private fun isDebugBuild(): Boolean {
    // Only debuggable packages may use the debug directory and barriers.
    val context = UTSAndroid.getAppContext() ?: return false
    // Infix and binds tighter than !=, so this tests the masked FLAG_DEBUGGABLE bit against zero.
    return context.applicationInfo.flags and
      android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0
  }

  /**
   * Does nothing unless the package is debuggable and selectedStage equals this stage exactly.
   * When it fires, it writes the stage name to pointer-barrier-event.txt in the debug folder. It
   * then blocks the calling thread, polling every 25 ms, until a file named
   * pointer-barrier-release appears, and deletes that file.
   */
  private fun debugBarrier(documentRootPath: String, stage: String, selectedStage: String) {
    if (!isDebugBuild() || selectedStage.isEmpty() || selectedStage != stage) return
    try {
      val root = documentRoot(documentRootPath, true) ?: return
      // If the root is itself the debug folder it is used directly; otherwise a debug subfolder
      // under the root is created if needed.
      val barrier = if (root.name == DEBUG_DIRECTORY) root else File(root, DEBUG_DIRECTORY)
      if (!barrier.exists() && !barrier.mkdirs()) return
      if (barrier != root && !noSymlinkEscape(root, barrier)) return
      if (!barrier.isDirectory) return
      val event = File(barrier, "pointer-barrier-event.txt")
      val release = File(barrier, "pointer-barrier-release")
      event.writeText(stage, Charsets.UTF_8)
      while (!release.exists()) Thread.sleep(25)
      release.delete()
    } catch (_: Throwable) {
      // Barriers are debug-only and must never change production behavior.
    }
  }

  /**
   * Opens the directory read-only and fsyncs it so that renames and new entries inside it reach
   * stable storage. Errors are logged and swallowed and nothing is returned, so callers carry on
   * whether the sync worked or not.
   */
  private fun syncDirectory(directory: File) {
    val startedAt = SystemClock.elapsedRealtime()
    logInfo("native-directory-fsync-enter", "file=${directory.name}")
    var fileDescriptor: FileDescriptor? = null
    var succeeded = false
    try {
      logInfo("native-directory-open-enter", "file=${directory.name}")
      fileDescriptor = Os.open(directory.path, OsConstants.O_RDONLY, 0)
      logInfo("native-directory-open-result", "file=${directory.name} ok=true")
      logInfo("native-directory-fsync-call-enter", "file=${directory.name}")
      Os.fsync(fileDescriptor)
      succeeded = true
      logInfo("native-directory-fsync-call-result", "file=${directory.name} ok=true")
    } catch (error: Throwable) {
      val errnoDetails = (error as? ErrnoException)?.let { " errno=${it.errno}" } ?: ""
      if (fileDescriptor == null) {
        logError(
          "native-directory-open-exception",
          error,
          "file=${directory.name}$errnoDetails elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
        )
        logInfo("native-directory-open-result", "file=${directory.name} ok=false$errnoDetails")
        logInfo(
          "native-directory-fsync-result",
          "file=${directory.name} ok=false stage=open elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
        )
        // Returning from the catch still runs finally, where the null descriptor skips the close.
        return
      } else {
        logError(
          "native-directory-fsync-exception",
          error,
          "file=${directory.name}$errnoDetails elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
        )
        logInfo("native-directory-fsync-call-result", "file=${directory.name} ok=false$errnoDetails")
      }
    } finally {
      try {
        fileDescriptor?.let { Os.close(it) }
        if (fileDescriptor != null) {
          logInfo("native-directory-close-result", "file=${directory.name} ok=true")
        }
      } catch (error: Throwable) {
        val errnoDetails = (error as? ErrnoException)?.let { " errno=${it.errno}" } ?: ""
        logError("native-directory-close-exception", error, "file=${directory.name}$errnoDetails")
      }
    }
    logInfo(
      "native-directory-fsync-result",
      "file=${directory.name} ok=$succeeded elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
    )
  }

  /**
   * Truncates or creates the file, writes every byte, flushes, fsyncs through the stream's
   * descriptor and closes it. It then checks the on-disk length and compares a full read-back with
   * the input. Codes: NO_SPACE or WRITE_FAILED for write errors, VERIFY_FAILED for any length,
   * read or content mismatch.
   */
  private fun writeAndVerify(file: File, bytes: ByteArray): WriteVerifyResult {
    val startedAt = SystemClock.elapsedRealtime()
    logInfo("native-file-write-enter", "file=${file.name} bytes=${bytes.size}")
    var stream: FileOutputStream? = null
    try {
      stream = FileOutputStream(file, false)
      stream.write(bytes)
      stream.flush()
      logInfo("native-file-fsync-enter", "file=${file.name} bytes=${bytes.size}")
      stream.fd.sync()
      logInfo(
        "native-file-fsync-result",
        "file=${file.name} ok=true bytes=${bytes.size} elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
      )
      stream.close()
      // Cleared after a successful close so that finally does not close the stream a second time.
      stream = null
    } catch (error: Throwable) {
      logError(
        "native-file-write-exception",
        error,
        "file=${file.name} bytes=${bytes.size} elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
      )
      val code = if (isOutOfSpace(error)) "NO_SPACE" else "WRITE_FAILED"
      return WriteVerifyResult(false, code, error.message ?: "write or sync failed")
    } finally {
      try {
        stream?.close()
      } catch (_: Throwable) {
        // The write failure is what gets reported.
      }
    }
    val readBack = try {
      logInfo("native-file-readback-enter", "file=${file.name} expectedBytes=${bytes.size}")
      // A length mismatch fails before any content is read back.
      if (file.length() != bytes.size.toLong()) {
        return WriteVerifyResult(false, "VERIFY_FAILED", "full byte count did not match")
      }
      file.readBytes()
    } catch (error: Throwable) {
      logError("native-file-readback-exception", error, "file=${file.name} expectedBytes=${bytes.size}")
      return WriteVerifyResult(
        false,
        "VERIFY_FAILED",
        error.message ?: "full byte readback failed"
      )
    }
    val matched = readBack.contentEquals(bytes)
    logInfo(
      "native-file-write-result",
      "file=${file.name} ok=$matched code=${if (matched) "" else "VERIFY_FAILED"} bytes=${readBack.size} " +
        "elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
    )
    return if (matched) {
      WriteVerifyResult(true, "", "")
    } else {
      WriteVerifyResult(false, "VERIFY_FAILED", "full byte readback did not match")
    }
  }

  /**
   * Uses temp-then-rename. It fills and fsyncs current.json.prepare-tmp in the same directory,
   * reads it back, renames it over target, fsyncs the directory, then reads target back. Because
   * the rename stays within one directory, target holds either its old content or the complete new
   * bytes. The stage string names barrier points such as candidate-pointer-rename-before.
   */
  private fun writePointerAtomically(
    root: File,
    directory: File,
    target: File,
    bytes: ByteArray,
    documentRootPath: String,
    debugBarrierStage: String,
    stage: String
  ): WriteVerifyResult {
    val startedAt = SystemClock.elapsedRealtime()
    val temporary = File(directory, POINTER_PREPARE_TEMP_FILE)
    logInfo(
      "native-pointer-write-enter",
      "target=${target.name} temp=${temporary.name} bytes=${bytes.size} stage=$stage"
    )
    // An existing temp file that is a regular file is allowed and gets overwritten. A directory or
    // symbolic link at that name refuses the write.
    if (!noSymlinkEscape(root, temporary) || temporary.exists() && !temporary.isFile) {
      return WriteVerifyResult(false, "DIRECTORY_UNAVAILABLE", "fixed pointer temp or target path is unsafe")
    }
    if (!noSymlinkEscape(root, target) || target.exists() && !target.isFile) {
      return WriteVerifyResult(false, "DIRECTORY_UNAVAILABLE", "fixed pointer temp or target path is unsafe")
    }
    var stream: FileOutputStream? = null
    try {
      debugBarrier(documentRootPath, "$stage-temp-before", debugBarrierStage)
      stream = FileOutputStream(temporary, false)
      // When the barrier stage names recovery-pointer-temp-after-partial-write, the recovery temp
      // is written in two parts with a barrier between them; the barrier only waits in debuggable
      // builds. A 9-byte pointer is written as 4 bytes, then 5. coerceAtLeast(1) keeps the first
      // part non-empty for a 1-byte pointer.
      if (stage == "recovery-pointer" &&
        debugBarrierStage == "recovery-pointer-temp-after-partial-write"
      ) {
        val firstPart = (bytes.size / 2).coerceAtLeast(1)
        stream.write(bytes, 0, firstPart)
        stream.flush()
        debugBarrier(
          documentRootPath,
          "recovery-pointer-temp-after-partial-write",
          debugBarrierStage
        )
        stream.write(bytes, firstPart, bytes.size - firstPart)
      } else {
        stream.write(bytes)
      }
      stream.flush()
      logInfo("native-pointer-fsync-enter", "file=${temporary.name} bytes=${bytes.size} stage=$stage")
      stream.fd.sync()
      logInfo("native-pointer-fsync-result", "file=${temporary.name} ok=true bytes=${bytes.size} stage=$stage")
      stream.close()
      stream = null
    } catch (error: Throwable) {
      logError(
        "native-pointer-temp-write-exception",
        error,
        "file=${temporary.name} bytes=${bytes.size} stage=$stage " +
          "elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
      )
      return WriteVerifyResult(
        false,
        if (isOutOfSpace(error)) "NO_SPACE" else "WRITE_FAILED",
        error.message ?: "atomic pointer temp write or sync failed"
      )
    } finally {
      try {
        stream?.close()
      } catch (_: Throwable) {
        // The temp write failure is what gets reported.
      }
    }
    val tempBytes = try {
      logInfo(
        "native-pointer-temp-readback-enter",
        "file=${temporary.name} expectedBytes=${bytes.size} stage=$stage"
      )
      if (temporary.length() != bytes.size.toLong()) {
        return WriteVerifyResult(false, "VERIFY_FAILED", "pointer temp byte count did not match")
      }
      temporary.readBytes()
    } catch (error: Throwable) {
      logError("native-pointer-temp-readback-exception", error, "file=${temporary.name} stage=$stage")
      return WriteVerifyResult(false, "VERIFY_FAILED", error.message ?: "pointer temp readback failed")
    }
    if (!tempBytes.contentEquals(bytes)) {
      logInfo(
        "native-pointer-temp-readback-result",
        "file=${temporary.name} ok=false code=VERIFY_FAILED bytes=${tempBytes.size} stage=$stage"
      )
      return WriteVerifyResult(false, "VERIFY_FAILED", "pointer temp bytes did not match")
    }
    logInfo(
      "native-pointer-temp-readback-result",
      "file=${temporary.name} ok=true bytes=${tempBytes.size} stage=$stage"
    )
    try {
      debugBarrier(documentRootPath, "$stage-temp-after", debugBarrierStage)
      debugBarrier(documentRootPath, "$stage-rename-before", debugBarrierStage)
      logInfo("native-pointer-rename-enter", "from=${temporary.name} to=${target.name} stage=$stage")
      // On failure Os.rename throws ErrnoException, which the catch below reports as WRITE_FAILED
      // or NO_SPACE; the temp file then stays where it is.
      Os.rename(temporary.path, target.path)
      logInfo("native-pointer-rename-result", "from=${temporary.name} to=${target.name} ok=true stage=$stage")
      debugBarrier(documentRootPath, "$stage-rename-after", debugBarrierStage)
      // The directory fsync cannot fail this call, because syncDirectory swallows its own errors.
      syncDirectory(directory)
    } catch (error: Throwable) {
      logError(
        "native-pointer-rename-exception",
        error,
        "from=${temporary.name} to=${target.name} stage=$stage " +
          "elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
      )
      return WriteVerifyResult(
        false,
        if (isOutOfSpace(error)) "NO_SPACE" else "WRITE_FAILED",
        error.message ?: "atomic pointer rename or directory sync failed"
      )
    }
    // The final read-back shows that the renamed target holds exactly the new bytes.
    val targetBytes = try {
      logInfo(
        "native-pointer-target-readback-enter",
        "file=${target.name} expectedBytes=${bytes.size} stage=$stage"
      )
      if (target.length() != bytes.size.toLong()) {
        return WriteVerifyResult(false, "VERIFY_FAILED", "pointer target byte count did not match")
      }
      target.readBytes()
    } catch (error: Throwable) {
      logError("native-pointer-target-readback-exception", error, "file=${target.name} stage=$stage")
      return WriteVerifyResult(false, "VERIFY_FAILED", error.message ?: "pointer target readback failed")
    }
    val matched = targetBytes.contentEquals(bytes)
    logInfo(
      "native-pointer-write-result",
      "file=${target.name} ok=$matched code=${if (matched) "" else "VERIFY_FAILED"} " +
        "bytes=${targetBytes.size} stage=$stage elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
    )
    return if (matched) {
      WriteVerifyResult(true, "", "")
    } else {
      WriteVerifyResult(false, "VERIFY_FAILED", "pointer target bytes did not match")
    }
  }

  /**
   * Classifies an error by its message text alone, ignoring case. An error with no message, or
   * with wording other than these three phrases, counts as a general failure.
   */
  private fun isOutOfSpace(error: Throwable): Boolean {
    val message = error.message?.lowercase(Locale.US).orEmpty()
    return message.contains("enospc") || message.contains("no space") || message.contains("disk full")
  }

  /**
   * Works in three phases. First it validates the arguments, entries and control texts without
   * writing anything; then it preflights every directory and destination under the root; then it
   * creates directories and writes. The first failure returns at once, with a stage naming where
   * it happened. Files written by a failed call are not removed. Because a non-empty generation
   * directory fails the preflight, retrying the same generation after a write that left any file
   * behind is refused.
   */
  private fun prepareBatch(
    documentRootPath: String,
    accountToken: String,
    accountId: String,
    baseGeneration: String,
    generation: String,
    entriesJson: String,
    manifestText: String,
    manifestExpectedBytes: Int,
    candidatePointerText: String,
    candidatePointerExpectedBytes: Int,
    recoveryPointerText: String,
    recoveryPointerExpectedBytes: Int,
    debugDirectory: Boolean,
    debugBarrierStage: String
  ): MainDataVersionNativeBatchPrepareResult {
    val startedAt = SystemClock.elapsedRealtime()
    logInfo("native-prepare-enter", "debugDirectory=$debugDirectory")
    if (!validAccount(accountToken, accountId)) {
      return prepareResult(
        ok = false,
        status = "failed",
        code = "ACCOUNT_CHANGED",
        stage = "account-token",
        message = "account token does not match account"
      )
    }
    // Generations are fixed-width twenty-digit strings, so string comparison matches numeric
    // order. A generation ending 0002 over a base ending 0001 passes; an equal or lower generation
    // is INVALID_ARGUMENT.
    if (!Regex("^[0-9]{20}$").matches(baseGeneration) ||
      !Regex("^[0-9]{20}$").matches(generation) ||
      generation <= baseGeneration
    ) {
      return prepareResult(
        ok = false,
        status = "failed",
        code = "INVALID_ARGUMENT",
        stage = "arguments",
        message = "generation is invalid"
      )
    }
    // Positive expected sizes are required here; the real byte counts are compared with them after
    // encoding.
    if (manifestExpectedBytes <= 0 || candidatePointerExpectedBytes <= 0 || recoveryPointerExpectedBytes <= 0) {
      return prepareResult(
        ok = false,
        status = "failed",
        code = "INVALID_ARGUMENT",
        stage = "arguments",
        message = "control file size is invalid"
      )
    }

    val entries = mutableListOf<PreparedEntry>()
    var totalBytes = 0L
    try {
      val array = JSONArray(entriesJson)
      logInfo("native-prepare-entries-parsed", "entryCount=${array.length()}")
      // Between one and seven entries, with at most one entry per allowed key.
      if (array.length() == 0 || array.length() > dataFiles.size) {
        return prepareResult(
          ok = false,
          status = "failed",
          code = "INVALID_ARGUMENT",
          stage = "entry-validation",
          message = "batch entry count is invalid"
        )
      }
      val keys = hashSetOf<String>()
      for (index in 0 until array.length()) {
        val item = array.optJSONObject(index) ?: return prepareResult(
          ok = false,
          status = "failed",
          code = "INVALID_ARGUMENT",
          stage = "entry-validation",
          message = "batch entry is invalid"
        )
        val key = item.optString("key")
        val fileName = dataFiles[key] ?: return prepareResult(
          ok = false,
          status = "failed",
          code = "INVALID_ARGUMENT",
          failedKey = key,
          stage = "entry-validation",
          message = "batch key is not allowed"
        )
        if (!keys.add(key)) {
          return prepareResult(
            ok = false,
            status = "failed",
            code = "INVALID_ARGUMENT",
            failedKey = key,
            stage = "entry-validation",
            message = "batch keys must be unique"
          )
        }
        // A missing text becomes empty and a missing expectedBytes becomes -1; the size check
        // below rejects both.
        val text = item.optString("text", "")
        val expectedBytes = item.optInt("expectedBytes", -1)
        val bytes = strictUtf8(text) ?: return prepareResult(
          ok = false,
          status = "failed",
          code = "INVALID_ARGUMENT",
          failedKey = key,
          stage = "entry-utf8",
          message = "entry is not valid UTF-8"
        )
        // expectedBytes counts UTF-8 bytes, not characters: the text "é" is one character but must
        // be sent with expectedBytes 2.
        if (bytes.isEmpty() || bytes.size > MAX_FILE_BYTES || expectedBytes <= 0 || bytes.size != expectedBytes) {
          return prepareResult(
            ok = false,
            status = "failed",
            code = "INVALID_ARGUMENT",
            failedKey = key,
            stage = "entry-size",
            message = "entry size does not match expectedBytes"
          )
        }
        totalBytes += bytes.size.toLong()
        // Two full 16 MiB entries reach exactly the 32 MiB cap and still pass; any further
        // non-empty entry then fails.
        if (totalBytes > MAX_DATA_BATCH_BYTES) {
          return prepareResult(
            ok = false,
            status = "failed",
            code = "INVALID_ARGUMENT",
            failedKey = key,
            stage = "batch-size",
            message = "batch exceeds the supported size"
          )
        }
        entries.add(PreparedEntry(key, fileName, bytes))
      }
    } catch (error: Throwable) {
      // Any exception here, including a JSONException from malformed entriesJson, becomes
      // INVALID_ARGUMENT at stage entry-validation.
      logError(
        "native-prepare-entry-validation-exception",
        error,
        "elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
      )
      return prepareResult(
        ok = false,
        status = "failed",
        code = "INVALID_ARGUMENT",
        stage = "entry-validation",
        message = "batch entry encoding is invalid"
      )
    }

    // All three control texts must encode strictly, be non-empty, fit in 2 MiB and match their
    // expected byte counts exactly.
    val manifestBytes = strictUtf8(manifestText)
    val candidateBytes = strictUtf8(candidatePointerText)
    val recoveryBytes = strictUtf8(recoveryPointerText)
    if (manifestBytes == null ||
      candidateBytes == null ||
      recoveryBytes == null ||
      manifestBytes.isEmpty() ||
      candidateBytes.isEmpty() ||
      recoveryBytes.isEmpty() ||
      manifestBytes.size > MAX_CONTROL_FILE_BYTES ||
      candidateBytes.size > MAX_CONTROL_FILE_BYTES ||
      recoveryBytes.size > MAX_CONTROL_FILE_BYTES ||
      manifestBytes.size != manifestExpectedBytes ||
      candidateBytes.size != candidatePointerExpectedBytes ||
      recoveryBytes.size != recoveryPointerExpectedBytes
    ) {
      return prepareResult(
        ok = false,
        status = "failed",
        code = "INVALID_ARGUMENT",
        stage = "control-file-size",
        message = "control file bytes do not match expectedBytes"
      )
    }
    // Manifest text that cannot be parsed becomes null and is rejected below, together with the
    // pointer checks.
    val manifest = try {
      JSONObject(manifestText)
    } catch (_: Throwable) {
      null
    }
    val candidatePointer = validatePointerText(candidatePointerText, accountId, generation)
    // For a first generation, where the base is all zeros, the recovery text must be identical to
    // the candidate text and is validated against the new generation; it is not written later.
    // Otherwise the recovery pointer must describe the base generation.
    val recoveryPointer = if (baseGeneration == "00000000000000000000") {
      if (recoveryPointerText != candidatePointerText) null else {
        validatePointerText(recoveryPointerText, accountId, generation)
      }
    } else {
      validatePointerText(recoveryPointerText, accountId, baseGeneration)
    }
    if (manifest == null ||
      !validManifestPaths(manifest, accountId, generation) ||
      candidatePointer == null ||
      recoveryPointer == null
    ) {
      return prepareResult(
        ok = false,
        status = "failed",
        code = "INVALID_ARGUMENT",
        stage = "control-file-validation",
        message = "manifest or pointer contains an unsafe account or version path"
      )
    }
    // Each entry being written must appear in the candidate pointer at versions/<generation>/<its
    // file name>. The candidate may also list keys that are not in this batch; those are only
    // format-checked, and their paths may name any generation.
    for (entry in entries) {
      val candidateEntry = candidatePointer.optJSONObject("files")?.optJSONObject(entry.key)
      if (candidateEntry?.optString("path") != "versions/$generation/${entry.fileName}") {
        return prepareResult(
          ok = false,
          status = "failed",
          code = "INVALID_ARGUMENT",
          failedKey = entry.key,
          stage = "candidate-path-validation",
          message = "candidate pointer does not map the prepared entry"
        )
      }
    }

    // Write access is required from here on. Up to this point nothing has been written to disk.
    val root = selectedRoot(documentRootPath, true, debugDirectory) ?: return prepareResult(
      ok = false,
      status = "failed",
      code = "DIRECTORY_UNAVAILABLE",
      stage = "directory-preflight",
      message = "private persistent root is unavailable"
    )
    val accountRoot = accountDirectory(root, accountToken, debugDirectory)
    val main = mainDataDirectory(root, accountToken, debugDirectory)
    val versions = File(main, VERSION_DIRECTORY)
    val target = File(versions, generation)
    val candidate = File(main, CANDIDATE_POINTER_FILE)
    val recovery = File(main, RECOVERY_POINTER_FILE)
    val currentTemp = File(main, POINTER_PREPARE_TEMP_FILE)
    val current = File(main, CURRENT_POINTER_FILE)
    // Runs before anything is created. For directories that do not exist yet, noSymlinkEscape
    // still resolves their existing ancestors.
    for (directory in listOf(accountRoot, main, versions, target)) {
      if (!noSymlinkEscape(root, directory)) {
        return prepareResult(
          ok = false,
          status = "failed",
          code = "DIRECTORY_UNAVAILABLE",
          stage = "directory-preflight",
          message = "target directory contains a symbolic link or escapes the private root"
        )
      }
      if (directory.exists() && !directory.isDirectory) {
        return prepareResult(
          ok = false,
          status = "failed",
          code = "DIRECTORY_UNAVAILABLE",
          stage = "directory-preflight",
          message = "target directory is not a directory"
        )
      }
      if (directory.exists() && !directory.canWrite()) {
        return prepareResult(
          ok = false,
          status = "failed",
          code = "DIRECTORY_UNAVAILABLE",
          stage = "directory-preflight",
          message = "target directory is not writable"
        )
      }
    }
    // An existing but empty generation directory, such as one left by an earlier call that failed
    // right after mkdir, is reused. One with any child is refused.
    if (target.exists()) {
      val children = target.list() ?: return prepareResult(
        ok = false,
        status = "failed",
        code = "DIRECTORY_UNAVAILABLE",
        stage = "generation-preflight",
        message = "generation directory could not be inspected"
      )
      if (children.isNotEmpty()) {
        return prepareResult(
          ok = false,
          status = "failed",
          code = "DIRECTORY_UNAVAILABLE",
          stage = "generation-preflight",
          message = "generation directory already contains files"
        )
      }
    }
    // Each data file and manifest.json must not exist yet, so a version file is never overwritten.
    for (destination in entries.map { File(target, it.fileName) } + File(target, "manifest.json")) {
      if (!noSymlinkEscape(root, destination) || destination.exists()) {
        return prepareResult(
          ok = false,
          status = "failed",
          code = "DIRECTORY_UNAVAILABLE",
          stage = "version-file-preflight",
          message = "version destination is unsafe or already exists"
        )
      }
    }
    // Pointer files may already exist but must be regular files. current.json is checked here too,
    // although this method never writes it.
    for (destination in listOf(current, candidate, recovery, currentTemp)) {
      if (!noSymlinkEscape(root, destination) || destination.exists() && !destination.isFile) {
        return prepareResult(
          ok = false,
          status = "failed",
          code = "DIRECTORY_UNAVAILABLE",
          stage = "pointer-file-preflight",
          message = "pointer destination is unsafe"
        )
      }
    }

    try {
      logInfo(
        "native-prepare-directory-create-enter",
        "versionDirectory=${target.name}"
      )
      // mkdirs creates missing parents. The generation directory uses mkdir, so it is created only
      // inside the versions directory made just before.
      if (!accountRoot.exists() && !accountRoot.mkdirs()) throw IllegalStateException("account directory create failed")
      if (!main.exists() && !main.mkdirs()) throw IllegalStateException("main data directory create failed")
      if (!versions.exists() && !versions.mkdirs()) throw IllegalStateException("versions directory create failed")
      if (!target.exists() && !target.mkdir()) throw IllegalStateException("generation directory create failed")
      // Checked again after creation, because the preflight ran before the generation directory
      // existed.
      if (!noSymlinkEscape(root, target)) {
        throw IllegalStateException("generation directory escaped private root")
      }
      // Sync the versions directory so the new generation directory entry is durable.
      syncDirectory(versions)
      logInfo(
        "native-prepare-directory-create-result",
        "ok=true versionDirectory=${target.name} elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
      )
    } catch (error: Throwable) {
      logError(
        "native-prepare-directory-create-exception",
        error,
        "versionDirectory=${target.name} elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
      )
      return prepareResult(
        ok = false,
        status = "failed",
        code = if (isOutOfSpace(error)) "NO_SPACE" else "DIRECTORY_UNAVAILABLE",
        stage = "directory-create",
        message = error.message ?: "directory create failed"
      )
    }

    // writeStage and failedKey record progress, so an unexpected exception caught below can report
    // where it stopped. failedKey is cleared once all entries are written.
    var writeStage = ""
    var failedKey = ""
    return try {
      for (entry in entries) {
        writeStage = "version-file-${entry.key}"
        failedKey = entry.key
        val destination = File(target, entry.fileName)
        logInfo(
          "native-prepare-file-enter",
          "file=${destination.name} key=${entry.key} bytes=${entry.bytes.size}"
        )
        debugBarrier(documentRootPath, "$writeStage-before", debugBarrierStage)
        // Data files are written and verified in batch order. The first failure returns with its
        // code and key, and earlier files stay in place.
        val result = writeAndVerify(destination, entry.bytes)
        if (!result.ok) return prepareResult(
          ok = false,
          status = "failed",
          code = result.code,
          failedKey = entry.key,
          stage = writeStage,
          message = result.message
        )
        debugBarrier(documentRootPath, "$writeStage-after", debugBarrierStage)
      }
      failedKey = ""
      writeStage = "manifest"
      debugBarrier(documentRootPath, "manifest-before", debugBarrierStage)
      // The manifest is written only after every data file has been verified.
      val manifestResult = writeAndVerify(File(target, "manifest.json"), manifestBytes)
      if (!manifestResult.ok) return prepareResult(
        ok = false,
        status = "failed",
        code = manifestResult.code,
        stage = writeStage,
        message = manifestResult.message
      )
      debugBarrier(documentRootPath, "manifest-after", debugBarrierStage)
      writeStage = "version-directory-sync"
      debugBarrier(documentRootPath, "version-directory-sync-before", debugBarrierStage)
      // Flushes the generation directory's entries before any pointer can name them; a failed sync
      // is only logged.
      syncDirectory(target)
      debugBarrier(documentRootPath, "version-directory-sync-after", debugBarrierStage)

      writeStage = "candidate-pointer"
      debugBarrier(documentRootPath, "candidate-pointer-before", debugBarrierStage)
      // The candidate goes to current.json.commit-tmp, not to current.json; the live pointer
      // changes only in replacePointer.
      val candidateResult = writePointerAtomically(
        root,
        main,
        candidate,
        candidateBytes,
        documentRootPath,
        debugBarrierStage,
        "candidate-pointer"
      )
      if (!candidateResult.ok) return prepareResult(
        ok = false,
        status = "failed",
        code = candidateResult.code,
        stage = writeStage,
        message = candidateResult.message
      )
      debugBarrier(documentRootPath, "candidate-pointer-after", debugBarrierStage)
      // No recovery pointer is written for a first generation, so an existing
      // current.json.recovery is left as it is.
      if (baseGeneration != "00000000000000000000") {
        writeStage = "recovery-pointer"
        debugBarrier(documentRootPath, "recovery-pointer-before", debugBarrierStage)
        val recoveryResult = writePointerAtomically(
          root,
          main,
          recovery,
          recoveryBytes,
          documentRootPath,
          debugBarrierStage,
          "recovery-pointer"
        )
        if (!recoveryResult.ok) return prepareResult(
          ok = false,
          status = "failed",
          code = recoveryResult.code,
          stage = writeStage,
          message = recoveryResult.message
        )
        debugBarrier(documentRootPath, "recovery-pointer-after", debugBarrierStage)
      }
      logInfo(
        "native-prepare-complete",
        "ok=true entryCount=${entries.size} dataBytes=$totalBytes " +
          "elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
      )
      prepareResult(
        ok = true,
        status = "prepared",
        code = "",
        stage = "complete",
        message = "version batch is prepared"
      )
    } catch (error: Throwable) {
      // Exceptions not turned into results above, for example from File calls, report the stage
      // and key reached; NO_SPACE is inferred from the message.
      logError(
        "native-prepare-exception",
        error,
        "key=$failedKey stage=${writeStage} elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
      )
      prepareResult(
        ok = false,
        status = "failed",
        code = if (isOutOfSpace(error)) "NO_SPACE" else "WRITE_FAILED",
        failedKey = failedKey,
        stage = writeStage,
        message = error.message ?: "version batch preparation failed"
      )
    }
  }

  /**
   * Checks only that the account token matches and that a writable root of the requested layout
   * exists; it creates and writes nothing.
   */
  @JvmStatic
  fun probeBatch(
    documentRootPath: String,
    accountToken: String,
    accountId: String,
    debugDirectory: Boolean
  ): MainDataVersionNativeBatchProbeResult {
    val startedAt = SystemClock.elapsedRealtime()
    logInfo("native-probe-enter", "debugDirectory=$debugDirectory")
    return try {
      if (!validAccount(accountToken, accountId)) {
        logInfo(
          "native-probe-result",
          "available=false code=ACCOUNT_CHANGED elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
        )
        return MainDataVersionNativeBatchProbeResult(
          available = false,
          code = "ACCOUNT_CHANGED",
          message = "account token does not match account"
        )
      }
      if (selectedRoot(documentRootPath, true, debugDirectory) == null) {
        logInfo(
          "native-probe-result",
          "available=false code=CAPABILITY_UNAVAILABLE elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
        )
        return MainDataVersionNativeBatchProbeResult(
          available = false,
          code = "CAPABILITY_UNAVAILABLE",
          message = "private persistent root is unavailable"
        )
      }
      logInfo(
        "native-probe-result",
        "available=true code= elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
      )
      MainDataVersionNativeBatchProbeResult(
        available = true,
        code = "",
        message = "native batch channel is available"
      )
    } catch (error: Throwable) {
      logError(
        "native-probe-exception",
        error,
        "elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
      )
      MainDataVersionNativeBatchProbeResult(
        available = false,
        code = "PROBE_FAILED",
        message = error.message ?: "native batch probe failed"
      )
    }
  }

  /**
   * Public read entry point. It delegates to readBatch and turns any exception that escapes into
   * READ_FAILED at stage read-batch. Entry and exit are logged with the elapsed time.
   */
  @JvmStatic
  fun readVersionBatch(
    documentRootPath: String,
    accountToken: String,
    accountId: String,
    source: String,
    expectedGeneration: String,
    debugDirectory: Boolean,
    reuseKeysText: String
  ): MainDataVersionNativeBatchReadResult {
    val startedAt = SystemClock.elapsedRealtime()
    logInfo("native-read-call-enter", "source=$source")
    return try {
      readBatch(
        documentRootPath,
        accountToken,
        accountId,
        source,
        expectedGeneration,
        debugDirectory,
        reuseKeysText
      )
    } catch (error: Throwable) {
      logError(
        "native-read-call-exception",
        error,
        "source=$source elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
      )
      readResult(
        ok = false,
        status = "failed",
        code = "READ_FAILED",
        source = source,
        stage = "read-batch",
        message = error.message ?: "batch read failed"
      )
    } finally {
      logInfo(
        "native-read-call-exit",
        "source=$source elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
      )
    }
  }

  /**
   * Public write entry point. It delegates to prepareBatch, and an exception that escapes becomes
   * NO_SPACE or WRITE_FAILED at stage native-prepare-call. It must succeed before replacePointer,
   * which needs the candidate pointer this call writes.
   */
  @JvmStatic
  fun prepareVersionBatch(
    documentRootPath: String,
    accountToken: String,
    accountId: String,
    baseGeneration: String,
    generation: String,
    entriesJson: String,
    manifestText: String,
    manifestExpectedBytes: Int,
    candidatePointerText: String,
    candidatePointerExpectedBytes: Int,
    recoveryPointerText: String,
    recoveryPointerExpectedBytes: Int,
    debugDirectory: Boolean,
    debugBarrierStage: String
  ): MainDataVersionNativeBatchPrepareResult {
    val startedAt = SystemClock.elapsedRealtime()
    // Logs only the UTF-8 size of the entries, never their content.
    logInfo("native-prepare-call-enter", "entryJsonBytes=${entriesJson.toByteArray(Charsets.UTF_8).size}")
    return try {
      prepareBatch(
        documentRootPath,
        accountToken,
        accountId,
        baseGeneration,
        generation,
        entriesJson,
        manifestText,
        manifestExpectedBytes,
        candidatePointerText,
        candidatePointerExpectedBytes,
        recoveryPointerText,
        recoveryPointerExpectedBytes,
        debugDirectory,
        debugBarrierStage
      )
    } catch (error: Throwable) {
      logError(
        "native-prepare-call-exception",
        error,
        "elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
      )
      prepareResult(
        ok = false,
        status = "failed",
        code = if (isOutOfSpace(error)) "NO_SPACE" else "WRITE_FAILED",
        stage = "native-prepare-call",
        message = error.message ?: "version batch preparation failed"
      )
    } finally {
      logInfo(
        "native-prepare-call-exit",
        "elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
      )
    }
  }

  /**
   * Commits a prepared generation. The candidate file's decoded text must equal text exactly and
   * validate for accountId and generation. It is then renamed over current.json, the directory is
   * fsynced and current.json is read back. After a successful rename the candidate no longer
   * exists, so repeating the call fails with POINTER_DIRECTORY_UNAVAILABLE.
   */
  @JvmStatic
  fun replacePointer(
    documentRootPath: String,
    accountToken: String,
    accountId: String,
    generation: String,
    text: String,
    debugDirectory: Boolean,
    debugBarrierStage: String
  ): MainDataVersionPointerNativeResult {
    val startedAt = SystemClock.elapsedRealtime()
    logInfo("native-replace-enter")
    return try {
      // Unlike the other entry points, a bad account token here yields INVALID_ARGUMENT, not
      // ACCOUNT_CHANGED.
      if (!validAccount(accountToken, accountId) ||
        !Regex("^[0-9]{20}$").matches(generation) ||
        text.isEmpty()
      ) {
        return commitFailure("INVALID_ARGUMENT", "pointer arguments are invalid")
      }
      val root = selectedRoot(documentRootPath, true, debugDirectory) ?: return commitFailure(
        "POINTER_DIRECTORY_UNAVAILABLE",
        "private persistent root is unavailable"
      )
      val main = mainDataDirectory(root, accountToken, debugDirectory)
      val current = File(main, CURRENT_POINTER_FILE)
      val candidate = File(main, CANDIDATE_POINTER_FILE)
      // The main directory must already exist and the candidate must be a regular file;
      // current.json may be absent, as it is before the first commit.
      if (!main.isDirectory ||
        !noSymlinkEscape(root, main) ||
        !noSymlinkEscape(root, current) ||
        !noSymlinkEscape(root, candidate) ||
        current.exists() && !current.isFile ||
        !candidate.isFile
      ) {
        return commitFailure(
          "POINTER_DIRECTORY_UNAVAILABLE",
          "pointer directory is unavailable"
        )
      }
      logInfo(
        "native-replace-candidate-read-enter",
        "file=${candidate.name}"
      )
      val candidateText = readText(candidate, MAX_CONTROL_FILE_BYTES)
      logInfo(
        "native-replace-candidate-read-result",
        "file=${candidate.name} ok=${candidateText != null} bytes=${candidate.length()}"
      )
      // A null read result never equals text, so an unreadable candidate is reported as a
      // mismatch.
      if (candidateText != text) {
        return commitFailure(
          "INVALID_ARGUMENT",
          "prepared candidate pointer does not match the request"
        )
      }
      // This also ties the candidate to the requested generation: a candidate prepared for another
      // generation is refused even when its text equals the request.
      validatePointerText(candidateText, accountId, generation) ?: return commitFailure(
        "INVALID_ARGUMENT",
        "prepared candidate pointer does not match the request"
      )
      debugBarrier(documentRootPath, "pointer-replace-before-system-call", debugBarrierStage)
      logInfo("native-replace-rename-enter", "from=${candidate.name} to=${current.name}")
      // rename(2) replaces the current pointer atomically.
      Os.rename(candidate.path, current.path)
      logInfo("native-replace-rename-result", "from=${candidate.name} to=${current.name} ok=true")
      debugBarrier(
        documentRootPath,
        "pointer-replace-after-system-call-before-js-success",
        debugBarrierStage
      )
      syncDirectory(main)
      // By this point the rename has happened, so a POST_COMMIT_VERIFY_FAILED result leaves
      // current.json already replaced.
      if (!current.isFile || readText(current, MAX_CONTROL_FILE_BYTES) != text) {
        return commitFailure("POST_COMMIT_VERIFY_FAILED", "current pointer verification failed")
      }
      logInfo(
        "native-replace-complete",
        "file=${current.name} ok=true bytes=${current.length()} elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
      )
      commitSuccess()
    } catch (error: Throwable) {
      logError(
        "native-replace-exception",
        error,
        "elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
      )
      // Exceptions thrown before the rename, such as an ErrnoException from rename itself, and
      // after it share this code, so the code alone does not show whether current.json changed.
      commitFailure(
        "ATOMIC_POINTER_REPLACE_FAILED",
        error.message ?: "Android pointer replacement failed"
      )
    } finally {
      logInfo(
        "native-replace-exit",
        "elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
      )
    }
  }
}
