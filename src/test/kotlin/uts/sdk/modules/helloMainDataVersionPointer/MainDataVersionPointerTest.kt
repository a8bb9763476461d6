/*
 * Exercises the versioned main-data store for one account. prepare writes a generation's data
 * files, a manifest and a candidate pointer. commit replaces current.json with that candidate.
 * read returns the files that the current or recovery pointer lists. Each test wipes the documents
 * folder first. The JSON texts and byte counts all come from the same pointer and manifest
 * helpers, so each failing case breaks one field at a time. The account folder name comes from the
 * module's private accountTokenFor, called by reflection.
 */
package uts.sdk.modules.helloMainDataVersionPointer

import android.content.pm.ApplicationInfo
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.Host
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class MainDataVersionPointerTest {
	private val id = "user-1"
	/**
	 * Generations are zero-padded 20-digit strings, and a short one such as "1" is expected to be
	 * rejected.
	 */
	private val g0 = "0".repeat(20)
	private val g1 = "0".repeat(19) + "1"
	private val g2 = "0".repeat(19) + "2"
	private val fileNames = mapOf("chats" to "data_chats.json", "settings" to "data_settings.json", "groups" to "data_groups.json")
	private val first = mapOf("chats" to """{"list":["早安"]}""", "settings" to """{"theme":"暗色"}""")
	/**
	 * The per-account folder that non-debug requests write under.
	 */
	private lateinit var main: File

	@Before
	fun start() {
		Host.start()
		File(UTSAndroid.convert2AbsFullPath("_doc/")).deleteRecursively()
		main = File(UTSAndroid.convert2AbsFullPath("_doc/"), "xingkou_accounts/${token(id)}/main_data_v1")
	}

	/** The token that the module derives from an account id. */
	private fun token(account: String): String {
		// Reflection on a private method: renaming it or changing its signature breaks every test
		// here at run time, not at compile time. The object instance is passed as the receiver.
		val method = MainDataVersionPointerNative::class.java.getDeclaredMethod("accountTokenFor", String::class.java)
		method.isAccessible = true
		return method.invoke(MainDataVersionPointerNative, account) as String
	}

	/**
	 * toByteArray encodes UTF-8, so 早安 counts 6 bytes, not its 2 characters.
	 */
	private fun bytes(text: String) = text.toByteArray().size

	/**
	 * Builds a pointer whose file entries each hold a versions path and a byte size. For example,
	 * pointer(g1, mapOf("chats" to "[]")) lists chats at versions/<g1>/data_chats.json with bytes
	 * 2.
	 */
	private fun pointer(generation: String, texts: Map<String, String>, account: String = id) =
		"""{"accountId":"$account","generation":"$generation","files":{""" +
			texts.entries.joinToString(",") { (key, text) -> """"$key":{"path":"versions/$generation/${fileNames[key]}","bytes":${bytes(text)}}""" } + "}}"

	/**
	 * Like pointer, but its entries carry only paths.
	 */
	private fun manifest(generation: String, texts: Map<String, String>) =
		"""{"accountId":"$id","generation":"$generation","entries":{""" +
			texts.keys.joinToString(",") { key -> """"$key":{"path":"versions/$generation/${fileNames[key]}"}""" } + "}}"

	/**
	 * By default the candidate is the pointer for the same generation and texts, and the recovery
	 * text equals the candidate. sizes overrides an entry's expected byte count; otherwise the
	 * real UTF-8 size is used.
	 */
	private fun prepareOptions(base: String, generation: String, texts: Map<String, String>, candidate: String = pointer(generation, texts),
		recovery: String = candidate, sizes: Map<String, Int> = emptyMap()) = MainDataVersionBatchPrepareRequestJSONObject().apply {
		accountToken = token(id)
		accountId = id
		baseGeneration = base
		this.generation = generation
		entries = UTSArray<MainDataVersionBatchEntry>().apply {
			for ((key, text) in texts) push(MainDataVersionBatchEntry(key, text, sizes[key] ?: bytes(text)))
		}
		manifestText = manifest(generation, texts)
		manifestExpectedBytes = bytes(manifestText)
		candidatePointerText = candidate
		candidatePointerExpectedBytes = bytes(candidate)
		recoveryPointerText = recovery
		recoveryPointerExpectedBytes = bytes(recovery)
	}

	private fun commit(generation: String, text: String) = replaceCurrentPointerSyncByJs(MainDataPointerCommitRequestJSONObject().apply {
		accountToken = token(id)
		accountId = id
		this.generation = generation
		this.text = text
	})

	private fun readOptions(from: String = "current", expected: String? = null, reuse: String? = null) = MainDataVersionBatchReadRequestJSONObject().apply {
		accountToken = token(id)
		accountId = id
		source = from
		expectedGeneration = expected
		reuseKeysText = reuse
	}

	/** Prepares and commits generation 1 with the first texts. */
	private fun commitFirst() {
		assertTrue(prepareVersionBatchSyncByJs(prepareOptions(g0, g1, first)).ok)
		assertTrue(commit(g1, pointer(g1, first)).ok)
	}

	/**
	 * Lower-case hex SHA-256 of the UTF-8 text, which is what read is expected to report as each
	 * file's digest.
	 */
	private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

	@Test
	fun probeChecksTheAccountAndTheDocumentsFolder() {
		val probe = probeVersionBatchSyncByJs(MainDataVersionBatchProbeRequestJSONObject().apply { accountToken = token(id); accountId = id })
		assertEquals(listOf(true, ""), listOf(probe.available, probe.code))
		// A token derived for another id, sent with the same accountId, must be refused as
		// ACCOUNT_CHANGED.
		val other = probeVersionBatchSyncByJs(MainDataVersionBatchProbeRequestJSONObject().apply { accountToken = token("user-2"); accountId = id })
		assertEquals(listOf(false, "ACCOUNT_CHANGED"), listOf(other.available, other.code))
		val empty = probeVersionBatchSyncByJs(MainDataVersionBatchProbeRequestJSONObject().apply { accountToken = ""; accountId = id })
		assertEquals(listOf(false, "INVALID_ARGUMENT"), listOf(empty.available, empty.code))
	}

	@Test
	fun prepareWritesTheVersionFilesManifestAndCandidate() {
		val options = prepareOptions(g0, g1, first)
		val result = prepareVersionBatchSyncByJs(options)
		assertEquals(listOf(true, "prepared", ""), listOf(result.ok, result.status, result.code))
		assertEquals(first["chats"], File(main, "versions/$g1/data_chats.json").readText())
		assertEquals(first["settings"], File(main, "versions/$g1/data_settings.json").readText())
		assertEquals(options.manifestText, File(main, "versions/$g1/manifest.json").readText())
		assertEquals(options.candidatePointerText, File(main, "current.json.commit-tmp").readText())
		// A prepare from g0 must leave no recovery file behind.
		assertFalse(File(main, "current.json.recovery").exists())
	}

	@Test
	fun prepareAsyncAnswersOnceOnTheCallersThread() {
		val calls = Host.Calls()
		val threads = mutableListOf<Looper?>()
		// The callback records the looper it runs on. After the sleep and idle let any extra
		// answer arrive, threads must hold exactly one entry, the main looper.
		prepareVersionBatchAsyncByJs(prepareOptions(g0, g1, first), io.dcloud.uts.UTSCallback { args -> threads.add(Looper.myLooper()); calls.values.add(args[0]) })
		val result = calls.first<MainDataVersionBatchPrepareResult>()
		Thread.sleep(50)
		Host.idleMain()
		assertEquals(listOf(true, "prepared"), listOf(result.ok, result.status))
		assertEquals(listOf(Looper.getMainLooper()), threads)
		assertTrue(File(main, "current.json.commit-tmp").isFile)
	}

	@Test
	fun prepareRejectsBadSizesGenerationsKeysAndForeignPointers() {
		// Each case breaks one field. The chats size is given as 2 characters instead of 6 bytes,
		// the base equals the generation, the key is unknown, the candidate belongs to user-2, or
		// the recovery pointer lists different files.
		val cases = listOf(
			prepareOptions(g0, g1, first, sizes = mapOf("chats" to first.getValue("chats").length)) to "arguments",
			prepareOptions(g1, g1, first) to "arguments",
			prepareOptions(g0, g1, mapOf("contacts" to "[]")) to "entry-validation",
			prepareOptions(g0, g1, first, candidate = pointer(g1, first, account = "user-2")) to "control-file-validation",
			prepareOptions(g0, g1, first, recovery = pointer(g1, mapOf("chats" to "[]"))) to "control-file-validation")
		for ((options, stage) in cases) {
			val result = prepareVersionBatchSyncByJs(options)
			assertEquals(listOf(false, "INVALID_ARGUMENT", stage), listOf(result.ok, result.code, result.stage))
		}
		assertEquals("contacts", prepareVersionBatchSyncByJs(cases[2].first).failedKey)
		// No rejected prepare may create the account folder.
		assertFalse(main.exists())
	}

	@Test
	fun commitReplacesTheCurrentPointerWithThePreparedCandidate() {
		prepareVersionBatchSyncByJs(prepareOptions(g0, g1, first))
		// This pointer differs from the prepared candidate, so the commit must be refused.
		val mismatch = commit(g1, pointer(g1, mapOf("chats" to "[]")))
		assertEquals(listOf(false, "INVALID_ARGUMENT"), listOf(mismatch.ok, mismatch.code))
		// The typed, non-JS entry point must give the same result as the JS one.
		val typed = replaceCurrentPointerSync(MainDataPointerCommitRequest(token(id), id, g1, pointer(g1, first)))
		assertEquals(listOf(true, "committed", ""), listOf(typed.ok, typed.status, typed.code))
		assertEquals(pointer(g1, first), File(main, "current.json").readText())
		assertFalse(File(main, "current.json.commit-tmp").exists())
		assertEquals("INVALID_ARGUMENT", commit(g1, "").code)
	}

	@Test
	fun readReturnsEachFileWithItsDigestAndReusesUnchangedOnes() {
		commitFirst()
		val read = readVersionBatchSyncByJs(readOptions())
		assertEquals(listOf(true, "read", g1, pointer(g1, first)), listOf(read.ok, read.status, read.generation, read.pointerText))
		assertEquals(listOf("chats", "settings"), read.files.map { it.key })
		assertEquals(listOf("read", "read"), read.files.map { it.status })
		assertEquals(first.values.toList(), read.files.map { it.text })
		assertEquals(first.values.map { sha256(it) }, read.files.map { it.digest })

		// In the reuse list, spaces are trimmed, blank items are ignored and a repeated key counts
		// once. Reused chats comes back with empty text while settings is read.
		val reused = readVersionBatchSyncByJs(readOptions(reuse = " chats, ,chats"))
		assertEquals(listOf("reused", "read"), reused.files.map { it.status })
		assertEquals(listOf("", first["settings"]), reused.files.map { it.text })

		val calls = Host.Calls()
		readVersionBatchAsyncByJs(readOptions(reuse = "chats"), calls.callback)
		val async = calls.first<MainDataVersionBatchReadResult>()
		Thread.sleep(50)
		Host.idleMain()
		assertEquals(1, calls.values.size)
		assertEquals(listOf(true, g1), listOf(async.ok, async.generation))
		assertEquals(listOf("reused", "read"), async.files.map { it.status })
		// A reused file comes back with an empty digest.
		assertEquals(listOf("", sha256(first.getValue("settings"))), async.files.map { it.digest })
	}

	@Test
	fun aSecondPrepareKeepsARecoveryPointerToTheBase() {
		commitFirst()
		val second = mapOf("chats" to "[]")
		// Splices a settings entry that points at the g1 file into g2's files object, so the
		// unchanged file carries over. The closing "}}}" is where the file entries, files object
		// and root end.
		val candidate = pointer(g2, second).replace("}}}", """},"settings":{"path":"versions/$g1/data_settings.json","bytes":${bytes(first.getValue("settings"))}}}}""")
		val result = prepareVersionBatchSyncByJs(prepareOptions(g1, g2, second, candidate = candidate, recovery = pointer(g1, first)))
		assertEquals(listOf(true, "prepared"), listOf(result.ok, result.status))
		val recovery = readVersionBatchSyncByJs(readOptions(from = "recovery"))
		// The recovery pointer written by this prepare must still name g1, the base.
		assertEquals(listOf(true, "recovery", g1), listOf(recovery.ok, recovery.source, recovery.generation))
		assertTrue(commit(g2, candidate).ok)
		val current = readVersionBatchSyncByJs(readOptions(expected = g2))
		assertEquals(listOf("[]", first["settings"]), current.files.map { it.text })
	}

	@Test
	fun readReportsMissingPointersStaleBasesAndLostVersionFiles() {
		val missing = readVersionBatchSyncByJs(readOptions())
		assertEquals(listOf(false, "missing", "MISSING_POINTER"), listOf(missing.ok, missing.status, missing.code))
		commitFirst()
		// The current generation g1 does not match the expected g2, so the read must fail as
		// STALE_BASE and report g1.
		val stale = readVersionBatchSyncByJs(readOptions(expected = g2))
		assertEquals(listOf(false, "STALE_BASE", g1), listOf(stale.ok, stale.code, stale.generation))
		assertEquals("INVALID_ARGUMENT", readVersionBatchSyncByJs(readOptions(expected = "1")).code)
		// "candidate" is not an accepted read source.
		assertEquals("INVALID_ARGUMENT", readVersionBatchSyncByJs(readOptions(from = "candidate")).code)
		File(main, "versions/$g1/data_settings.json").delete()
		val lost = readVersionBatchSyncByJs(readOptions())
		assertEquals(listOf(false, "VERSION_FILE_FAILED", "settings"), listOf(lost.ok, lost.code, lost.failedKey))
		// Both files are still listed: chats as read and the deleted settings as missing.
		assertEquals(listOf("read", "missing"), lost.files.map { it.status })
	}

	@Test
	fun theDebugFolderIsUsedOnlyByADebuggableApp() {
		// With debugDirectory set, the account folder goes under this root instead of main.
		val debugRoot = File(UTSAndroid.convert2AbsFullPath("_doc/main-data-version-pointer-debug/")).apply { mkdirs() }
		val options = prepareOptions(g0, g1, first).apply { debugDirectory = true }
		assertTrue(prepareVersionBatchSyncByJs(options).ok)
		assertTrue(File(debugRoot, "${token(id)}/main_data_v1/current.json.commit-tmp").isFile)
		assertFalse(main.exists())

		val info = Host.application.applicationInfo
		// Clearing FLAG_DEBUGGABLE on the same ApplicationInfo must make probe report
		// CAPABILITY_UNAVAILABLE and prepare report DIRECTORY_UNAVAILABLE.
		info.flags = info.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
		val probe = probeVersionBatchSyncByJs(MainDataVersionBatchProbeRequestJSONObject().apply { accountToken = token(id); accountId = id; debugDirectory = true })
		assertEquals(listOf(false, "CAPABILITY_UNAVAILABLE"), listOf(probe.available, probe.code))
		assertEquals("DIRECTORY_UNAVAILABLE", prepareVersionBatchSyncByJs(prepareOptions(g0, g1, first).apply { debugDirectory = true }).code)
	}
}
