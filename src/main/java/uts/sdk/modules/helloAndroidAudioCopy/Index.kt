/*
 * Copies one audio file, given as a content URI or a file path, into a directory under the app's
 * data directory or external app storage, and reports the outcome through optional success and
 * fail callbacks. Argument problems are reported at once on the calling thread. Everything else
 * runs as a task on the "io" dispatcher: it writes a ".part" file and renames it to the stored
 * name only once the copy is complete and non-empty. Results and errors are posted back to the
 * dispatcher that was current when the call began, and copyAudioToDocumentsByJs feeds the
 * JSON-object form of the options into the same path.
 */
package uts.sdk.modules.helloAndroidAudioCopy

import android.net.Uri
import android.os.SystemClock
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSError
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.includes
import io.dcloud.uts.lastIndexOf
import io.dcloud.uts.plus
import io.dcloud.uts.substring
import io.dcloud.uts.task.UTSTaskDispatcher
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Locale

/**
 * Bad arguments are rejected synchronously: fail runs before any background work is queued, and
 * success never runs for that call.
 */
private val copyAudioToDocuments = fun (options: CopyAudioOptions) {
    if ((!options.sourceUri.startsWith("content://") && !options.sourcePath.startsWith("/") && !options.sourcePath.startsWith("file://")) || options.destinationDirectory.length == 0 || !isSafeStoredName(options.storedName)) {
        options.fail?.invoke(copyError("COPY_ARGUMENT_INVALID", "音乐复制参数无效"));
        return;
    }
    // callbacks go back to the caller's dispatcher; the copy itself runs on the io dispatcher
    val callbackDispatcher = UTSAndroid.getDispatcher()
    UTSAndroid.getDispatcher("io").async(fun (_): Unit {
        val destinationFile = File(options.destinationDirectory, options.storedName)
        // The copy is written here and renamed over destinationFile only once it is complete, so a
        // failed copy keeps any previous file.
        val partialFile = File(options.destinationDirectory, options.storedName + ".part")
        var input: InputStream? = null
        var buffered: BufferedInputStream? = null
        var output: BufferedOutputStream? = null
        // only a destination that passed the checks may be removed on failure
        var destinationChecked = false
        // Elapsed time is measured from here, so elapsedMs covers the storage checks as well as
        // the byte copy.
        val startedAt = SystemClock.elapsedRealtime()
        try {
            val context = UTSAndroid.getAppContext()
                ?: throw UTSError("app context unavailable")
            val destinationDirectory = File(options.destinationDirectory)
            // Canonical paths resolve ".." and symlinks, so a directory string that climbs out of
            // the data directory fails the prefix test below.
            val dataDirectory = File(context.getApplicationInfo().dataDir).getCanonicalPath()
            val destinationPath = destinationDirectory.getCanonicalPath()
            // Appending the separator stops sibling prefixes from matching: with a data directory
            // of /data/data/app, /data/data/app2 fails while /data/data/app/files passes.
            var insideAllowedStorage = destinationPath == dataDirectory || destinationPath.startsWith(dataDirectory + File.separator)
            val externalFilesDir = context.getExternalFilesDir(null)
            if (!insideAllowedStorage && externalFilesDir != null) {
                // The parent of the external files directory is accepted as a second root, tested
                // with the same exact-or-separator rule.
                val externalParent = externalFilesDir.getParentFile()
                if (externalParent != null) {
                    val externalRoot = externalParent.getCanonicalPath()
                    insideAllowedStorage =
                        destinationPath == externalRoot || destinationPath.startsWith(externalRoot + File.separator)
                }
            }
            if (!insideAllowedStorage) {
                throw UTSError("destination is outside app storage")
            }
            // A missing directory is created together with its parents, and a failed mkdirs aborts
            // the copy.
            if (!destinationDirectory.exists() && !destinationDirectory.mkdirs()) {
                throw UTSError("destination directory unavailable")
            }
            if (!destinationDirectory.isDirectory()) {
                throw UTSError("destination is not a directory")
            }
            // The file's canonical parent must be the canonical directory itself, so a destination
            // file that resolves elsewhere, such as through a symlink, is refused.
            if (destinationFile.getCanonicalFile().getParent() != destinationDirectory.getCanonicalFile().getPath()) {
                throw UTSError("destination file is invalid")
            }
            // A leftover .part file from an earlier attempt is removed first; if removal fails,
            // the copy stops before the source is opened.
            if (partialFile.exists() && !partialFile.delete()) {
                throw UTSError("existing destination cannot be replaced")
            }
            // Set only after the checks pass, so earlier failures never delete a file that failed
            // them.
            destinationChecked = true
            // Any error while opening the content URI becomes null, so a failing or unknown URI
            // falls through to sourcePath.
            input = if (options.sourceUri.startsWith("content://")) {
                try { context.getContentResolver().openInputStream(Uri.parse(options.sourceUri)) } catch (e: Throwable) { null }
            } else {
                null
            }
            if (input == null && (options.sourcePath.startsWith("/") || options.sourcePath.startsWith("file://"))) {
                val normalizedSourcePath = if (options.sourcePath.startsWith("file://")) Uri.parse(options.sourcePath).getPath() ?: "" else options.sourcePath
                val sourceFile = File(normalizedSourcePath)
                if (!sourceFile.exists() || !sourceFile.isFile()) {
                    throw UTSError("source file unavailable")
                }
                input = FileInputStream(sourceFile)
            }
            if (input == null) {
                throw UTSError("source stream unavailable")
            }
            buffered = BufferedInputStream(input)
            output = BufferedOutputStream(FileOutputStream(partialFile))
            // Copies through a 256 KiB buffer; read returns -1 only at the end of the stream, and
            // zero-byte reads are skipped without writing.
            val buffer = ByteArray(262144)
            var read = buffered.read(buffer)
            while (read >= 0) {
                if (read > 0) {
                    output.write(buffer, 0, read)
                }
                read = buffered.read(buffer)
            }
            output.flush()
            // Streams are closed here and their variables cleared so the catch block does not
            // close them again; input is cleared without its own close because
            // BufferedInputStream.close closes the stream it wraps.
            output.close()
            output = null
            buffered.close()
            buffered = null
            input = null
            val size = partialFile.length()
            // A zero-length result counts as a failure and its .part file is removed, so an empty
            // file is not renamed into place.
            if (size <= 0) {
                partialFile.delete()
                throw UTSError("copied file is empty")
            }
            // The rename is the only step that touches destinationFile; if it fails, the catch
            // block deletes the .part file and the existing destination stays as it was.
            if (!partialFile.renameTo(destinationFile)) {
                throw UTSError("existing destination cannot be replaced")
            }
            val result = CopyAudioResult(options.storedName, size, SystemClock.elapsedRealtime() - startedAt)
            dispatchSuccess(callbackDispatcher, options, result)
        } catch (e: Throwable) {
            try { output?.close() } catch (closeError: Throwable) {}
            try { buffered?.close() } catch (closeError: Throwable) {}
            try { input?.close() } catch (closeError: Throwable) {}
            // A failure before the checks passed leaves any .part file in place; from the source
            // opening onward, the partial copy is removed.
            if (destinationChecked && partialFile.exists()) {
                partialFile.delete()
            }
            dispatchFailure(callbackDispatcher, options, copyError("COPY_FAILED", "音乐文件复制失败"))
        }
    }, null)
}

fun copyError(code: String, message: String): CopyAudioError {
    return CopyAudioError(code, message)
}

/**
 * A valid name starts with "music_", contains no "/", "\" or "..", and ends in a listed audio
 * extension compared case-insensitively, so "music_a.MP3" passes and "song.mp3" fails.
 */
fun isSafeStoredName(storedName: String): Boolean {
    if (!storedName.startsWith("music_") || storedName.includes("/") || storedName.includes("\\") || storedName.includes("..")) {
        return false
    }
    val extensionStart = storedName.lastIndexOf(".")
    // The last dot must have text after it: for "music_a." the dot sits at 7, which equals length
    // 8 minus 1, so the name is rejected.
    if (extensionStart <= 0 || extensionStart >= storedName.length - 1) {
        return false
    }
    val extension = storedName.substring(extensionStart + 1).toLowerCase(Locale.ROOT)
    return _uA("mp3", "m4a", "wav", "aac", "flac", "ogg").includes(extension)
}

/**
 * The callback is posted to the given dispatcher rather than called inline, so success runs on the
 * caller's dispatcher instead of the io thread; a null success is skipped.
 */
fun dispatchSuccess(dispatcher: UTSTaskDispatcher, options: CopyAudioOptions, result: CopyAudioResult) {
    dispatcher.async(fun (_): Unit {
        options.success?.invoke(result)
    }, null)
}

/**
 * Uses the same posting rule as dispatchSuccess, here for the fail callback.
 */
fun dispatchFailure(dispatcher: UTSTaskDispatcher, options: CopyAudioOptions, error: CopyAudioError) {
    dispatcher.async(fun (_): Unit {
        options.fail?.invoke(error)
    }, null)
}

/**
 * Returns the function value itself, so callers go through the same validation and copy path as
 * copyAudioToDocumentsByJs.
 */
fun getCopyAudioToDocuments(): (options: CopyAudioOptions) -> Unit {
    return copyAudioToDocuments
}

/**
 * Reads the four lateinit fields, so any field that was never set throws before the copy starts;
 * success and fail are wrapped so that a missing UTSCallback is simply skipped.
 */
fun copyAudioToDocumentsByJs(options: CopyAudioOptionsJSONObject) {
    copyAudioToDocuments(CopyAudioOptions(
        sourceUri = options.sourceUri,
        sourcePath = options.sourcePath,
        destinationDirectory = options.destinationDirectory,
        storedName = options.storedName,
        success = fun (result: CopyAudioResult) { options.success?.invoke(result); },
        fail = fun (error: CopyAudioError) { options.fail?.invoke(error); },
    ));
}
