/*
 * Checks the account-data text reader through its JS entry. Files come back in request order with
 * status, text and byte size. Bad name lists fail at once with READ_ARGUMENT_INVALID. A folder
 * outside the app data dir, an empty file or malformed UTF-8 fails the whole batch with
 * READ_FAILED. Every call goes through read(), which wires one Host.Calls to both success and
 * fail, so first() yields either a result or an error.
 */
package uts.sdk.modules.helloAndroidAccountDataRead

import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.Host
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class AccountDataReadTest {
	@Before
	fun start() = Host.start()

	private fun read(directory: File, names: UTSArray<String>): Host.Calls {
		val calls = Host.Calls()
		readAccountTextFilesByJs(ReadAccountTextFilesOptionsJSONObject().apply {
			directoryPath = directory.path
			fileNames = names
			success = calls.callback
			fail = calls.callback
		})
		return calls
	}

	private fun assertFails(calls: Host.Calls, code: String) {
		assertEquals(code, calls.first<ReadAccountTextFilesError>().code)
	}

	@Test
	fun readsRequestedFilesInOrderAndReportsMissingOnes() {
		val folder = Host.dataFolder("account")
		val chats = """{"chats":[{"title":"早上好 ☀"}]}"""
		File(folder, "data_chats.json").writeText(chats)
		File(folder, "data_groups.json").writeText("[]")
		// The missing name is requested first to show that order follows the request. A missing
		// file reports empty text and size 0.
		val result = read(folder, _uA("data_missing.json", "data_chats.json", "data_groups.json")).first<ReadAccountTextFilesResult>()
		assertEquals(listOf("data_missing.json", "data_chats.json", "data_groups.json"), result.files.map { it.name })
		assertEquals(listOf("missing", "ok", "ok"), result.files.map { it.status })
		assertEquals(listOf("", chats, "[]"), result.files.map { it.text })
		// Size counts bytes, not characters: the chats text holds multibyte characters, so its
		// size exceeds its length.
		assertEquals(listOf(0L, chats.toByteArray().size.toLong(), 2L), result.files.map { it.size.toLong() })
	}

	@Test
	fun badArgumentsFailAtOnceBeforeAnyFileAccess() {
		val nowhere = File("/nonexistent-account-folder")
		// 0..24 gives 25 names, which the test expects to be refused as too many.
		val tooMany = UTSArray<String>().apply { for (i in 0..24) push("data_$i.json") }
		// The cases, in order: an empty list, 25 names, a parent-folder step, a name without the
		// data_ prefix, and a .bak suffix.
		for (names in listOf(UTSArray(), tooMany, _uA("../data_x.json"), _uA("data_chats.json", "chats.json"), _uA("data_x.json.bak"))) {
			val calls = read(nowhere, names)
			// The value is present without turning the looper, so argument errors are delivered
			// during the call itself.
			assertEquals(1, calls.values.size)
			assertEquals("READ_ARGUMENT_INVALID", (calls.values[0] as ReadAccountTextFilesError).code)
		}
		val accepted = read(nowhere, _uA("data_a.json", "data_b.json.previous", "data_c.json.tmp"))
		// The .previous and .tmp suffixes pass the name check. No callback has arrived yet because
		// the work is queued, and the nonexistent folder then fails it once the looper turns.
		assertEquals(0, accepted.values.size)
		assertFails(accepted, "READ_FAILED")
	}

	@Test
	fun outsideFoldersEmptyFilesAndBadUtf8FailTheBatch() {
		// The temp directory lies outside the app's data dir, so even a well-named file there
		// fails.
		val outside = Files.createTempDirectory("outside").toFile()
		File(outside, "data_chats.json").writeText("{}")
		assertFails(read(outside, _uA("data_chats.json")), "READ_FAILED")

		val folder = Host.dataFolder("account")
		File(folder, "data_chats.json").writeText("{}")
		File(folder, "data_empty.json").writeText("")
		// 0xc3 must be followed by a continuation byte and 0x28 is not one, so this content is
		// malformed UTF-8.
		File(folder, "data_bytes.json").writeBytes(byteArrayOf(0x7b, 0xc3.toByte(), 0x28, 0x7d))
		// One bad file fails the batch, even though data_chats.json on its own would read.
		assertFails(read(folder, _uA("data_chats.json", "data_empty.json")), "READ_FAILED")
		assertFails(read(folder, _uA("data_chats.json", "data_bytes.json")), "READ_FAILED")
	}
}
