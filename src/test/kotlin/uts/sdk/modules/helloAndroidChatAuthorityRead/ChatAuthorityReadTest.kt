/*
 * Checks the chat-authority batch reader. Each requested file gets its own status, and a missing
 * file falls back to its .previous copy with recoveryPending set. The folder inventory comes back
 * sorted. Bad requests and folders that do not match root/xingkou_accounts/<account> are refused,
 * and a queued read can be cancelled by its request id. Results arrive through the single complete
 * callback as a NativeFileStorageResult, whose status and code say completed, failed or cancelled.
 * start() builds a fresh root and account folder before each test.
 */
package uts.sdk.modules.helloAndroidChatAuthorityRead

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.Host
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class ChatAuthorityReadTest {
	private lateinit var root: File
	private lateinit var account: File

	@Before
	fun start() {
		Host.start()
		root = Host.dataFolder("chat")
		// This folder name is accepted, while a name like not_hex is refused further down.
		account = File(root, "xingkou_accounts/0a1b_ff").apply { mkdirs() }
	}

	/**
	 * A caller can pass its own Calls, such as one that throws. rootFolder defaults to the test
	 * root.
	 */
	private fun read(id: String, folder: File, vararg files: ChatAuthorityFileRequest, rootFolder: File = root, calls: Host.Calls = Host.Calls()): Host.Calls {
		readChatAuthorityFilesByJs(ReadChatAuthorityFilesOptionsJSONObject().apply {
			requestId = id
			rootPath = rootFolder.path
			directoryPath = folder.path
			requests = _uA(*files)
			includeInventory = true
			complete = calls.callback
		})
		return calls
	}

	/**
	 * A default limit of 4096 bytes is larger than every file written in these tests.
	 */
	private fun request(name: String, maxBytes: Number = 4096) = ChatAuthorityFileRequest(name, maxBytes)

	/** Holds the io worker until the returned latch is counted down. */
	private fun blockIo(): CountDownLatch {
		val latch = CountDownLatch(1)
		// The read test below relies on reads queued behind this task not starting until the latch
		// opens.
		UTSAndroid.getDispatcher("io").async({ latch.await() }, null)
		return latch
	}

	@Test
	fun readsABatchWithBackupFallbackAndSortedInventory() {
		val manifest = """{"revision":2,"title":"周末 ✓"}"""
		File(account, "chat_msgs_42.json").writeText(manifest)
		File(account, "pending_replies.json.previous").writeText("[1]")
		File(account, "data_chats.json").writeText("")
		File(account, "group_msgs_7.json").writeText("x".repeat(11))
		File(account, "conversation_deletion_tombstones.json").writeBytes(byteArrayOf(0xff.toByte(), 0x7b))
		File(account, "notes.txt").writeText("not listed")
		// Expected per request: ok; ok from the .previous copy; empty for a zero-byte file;
		// too-large because 11 bytes exceed the limit of 10; read-failed because 0xff is never
		// valid UTF-8; missing because there is neither a file nor a backup.
		val result = read("read-batch", account, request("chat_msgs_42.json"), request("pending_replies.json"), request("data_chats.json"),
			request("group_msgs_7.json", 10), request("conversation_deletion_tombstones.json"), request("chat_message_deletions.json")).first<NativeFileStorageResult>()
		assertEquals(listOf("completed", "OK"), listOf(result.status, result.code))
		val files = result.data!!.results
		assertEquals(listOf("ok", "ok", "empty", "too-large", "read-failed", "missing"), files.map { it.status })
		// Text is empty for every status other than ok.
		assertEquals(listOf(manifest, "[1]", "", "", "", ""), files.map { it.text })
		// Size is the UTF-8 byte count, which exceeds the character count for this text.
		assertEquals(manifest.toByteArray().size, files[0].size.toInt())
		assertEquals(listOf(false, true, false, false, false, false), files.map { it.recoveryPending })
		assertEquals("pending_replies.json.previous", files[1].recoverySourceName)
		// The inventory is sorted by name and includes the .previous file. It leaves out notes.txt
		// and the requested file that does not exist.
		assertEquals(listOf("chat_msgs_42.json", "conversation_deletion_tombstones.json", "data_chats.json", "group_msgs_7.json", "pending_replies.json.previous"),
			result.data!!.entries.map { it.name })
		// A callback that throws is logged, and the looper goes on.
		assertEquals("OK", read("read-throwing", account, request("chat_msgs_42.json"), calls = Host.Calls(thenThrow = true)).first<NativeFileStorageResult>().code)
	}

	@Test
	fun rejectsBadRequestsAndFoldersOutsideTheAccountsFolder() {
		// The cases: a name outside the allowed set, a maxBytes of 0, a parent step, and an empty
		// request list.
		for (requests in listOf(arrayOf(request("notes.txt")), arrayOf(request("chat_msgs_1.json", 0)), arrayOf(request("../chat_msgs_1.json")), arrayOf())) {
			// The id is built from the size and the name so that every request is distinct,
			// because a repeated in-flight id is itself refused.
			val result = read("bad-${requests.size}-${requests.firstOrNull()?.name}", account, *requests).first<NativeFileStorageResult>()
			assertEquals(listOf("failed", "INVALID_ARGUMENT"), listOf(result.status, result.code))
		}
		// An empty request id is refused.
		assertEquals("INVALID_ARGUMENT", read("", account, request("chat_msgs_1.json")).first<NativeFileStorageResult>().code)

		val outside = Files.createTempDirectory("outside").toFile()
		File(outside, "xingkou_accounts/0a1b").mkdirs()
		// The cases: a subfolder of the account, a non-hex account name, and a folder not under
		// xingkou_accounts. All three lie under the root and are still refused.
		val folders = listOf(File(account, "sub").apply { mkdirs() }, File(root, "xingkou_accounts/not_hex").apply { mkdirs() }, File(root, "other/0a1b").apply { mkdirs() })
		for ((index, folder) in folders.withIndex()) {
			assertEquals("PATH_NOT_ALLOWED", read("path-$index", folder, request("chat_msgs_1.json")).first<NativeFileStorageResult>().code)
		}
		// A root outside the app data dir is refused even when the folder under it has the right
		// layout.
		assertEquals("PATH_NOT_ALLOWED", read("path-outside", File(outside, "xingkou_accounts/0a1b"), request("chat_msgs_1.json"), rootFolder = outside).first<NativeFileStorageResult>().code)
	}

	@Test
	fun cancelEndsAQueuedReadAndADuplicateIdIsRejected() {
		File(account, "chat_msgs_42.json").writeText("{}")
		// From here until the latch opens, reads stay queued.
		val latch = blockIo()
		try {
			val queued = read("read-queued", account, request("chat_msgs_42.json"))
			// Sent while the first read with this id is still queued, this one is rejected.
			val duplicate = read("read-queued", account, request("chat_msgs_42.json"))
			assertEquals("INVALID_ARGUMENT", duplicate.first<NativeFileStorageResult>().code)
			// Cancelling a queued read returns true.
			assertTrue(cancelByJs("read-queued"))
			latch.countDown()
			// The queued read then completes as cancelled, not as a read.
			val result = queued.first<NativeFileStorageResult>()
			assertEquals(listOf("cancelled", "CANCELLED"), listOf(result.status, result.code))
		} finally {
			// Releasing the latch in finally keeps the io worker from staying blocked if an assert
			// fails.
			latch.countDown()
		}
		// Once the read has finished, its id is no longer known, and cancel returns false.
		assertFalse(cancelByJs("read-queued"))
		assertFalse(cancelByJs("never-started"))
	}
}
