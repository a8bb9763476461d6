/*
 * Checks the chat-authority writer's four JS entries. commitAtomicTextFile writes one file whole
 * under a scope. commitChatAuthorityWindow writes new chunk files and swaps the manifest only when
 * the expected revision and commit id match. checkCommit reports whether the manifest carries a
 * given commit id, and operateChatAuthorityFile deletes or renames allowed files. Each helper
 * takes a fresh request id from nextId, hands over one callback and waits on first(), so calls
 * within a test run one after another. Paths are relative to a fresh root holding
 * xingkou_accounts/0a1b, and tests often list that folder to show that no temporary or partial
 * file was left.
 */
package uts.sdk.modules.helloAndroidChatAuthorityWrite

import io.dcloud.uts.UTSArray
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
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class ChatAuthorityWriteTest {
	private lateinit var root: File
	private lateinit var account: File
	/**
	 * The counter gives every request in a test its own id.
	 */
	private var sequence = 0

	@Before
	fun start() {
		Host.start()
		root = Host.dataFolder("chat")
		account = File(root, "xingkou_accounts/0a1b").apply { mkdirs() }
	}

	private fun nextId() = "write-${sequence++}"

	/**
	 * bytes defaults to the UTF-8 byte count, so the size check passes unless a test overrides it.
	 * commitId is fixed at c-file, and the result echoes it back.
	 */
	private fun commitFile(path: String, content: String, bytes: Number = content.toByteArray().size, limit: Number = 4096, fileScope: String = "chat-authority", calls: Host.Calls = Host.Calls()): NativeFileStorageResult {
		commitAtomicTextFileByJs(AtomicTextFileOptionsJSONObject().apply {
			requestId = nextId()
			rootPath = root.path
			scope = fileScope
			relativePath = path
			text = content
			expectedBytes = bytes
			maxBytes = limit
			commitId = "c-file"
			complete = calls.callback
		})
		return calls.first()
	}

	private fun chunk(name: String, content: String) = ChatAuthorityWindowChunk(name, content)

	/**
	 * The default manifest carries revision 4 and the new commit id. A manifest whose commitId
	 * differs from commit is refused, as the INVALID_ARGUMENT cases below show.
	 */
	private fun commitWindow(revision: String, expectedCommit: String, commit: String, parts: UTSArray<ChatAuthorityWindowChunk>, manifest: String = """{"revision":4,"commitId":"$commit"}"""): NativeFileStorageResult {
		val calls = Host.Calls()
		commitChatAuthorityWindowByJs(ChatAuthorityWindowOptionsJSONObject().apply {
			requestId = nextId()
			rootPath = root.path
			relativeDirectory = "xingkou_accounts/0a1b"
			manifestFileName = "chat_msgs_42.json"
			expectedRevision = revision
			expectedCommitId = expectedCommit
			commitId = commit
			chunks = parts
			manifestText = manifest
			complete = calls.callback
		})
		return calls.first()
	}

	private fun check(commit: String): NativeFileStorageResult {
		val calls = Host.Calls()
		checkCommitByJs(CheckChatAuthorityCommitOptionsJSONObject().apply {
			requestId = nextId()
			rootPath = root.path
			relativeDirectory = "xingkou_accounts/0a1b"
			manifestFileName = "chat_msgs_42.json"
			commitId = commit
			complete = calls.callback
		})
		return calls.first()
	}

	/**
	 * target is left empty for delete, which needs only a source.
	 */
	private fun operate(kind: String, source: String, target: String = ""): NativeFileStorageResult {
		val calls = Host.Calls()
		operateChatAuthorityFileByJs(ChatAuthorityFileOperationOptionsJSONObject().apply {
			requestId = nextId()
			rootPath = root.path
			operation = kind
			sourceRelativePath = source
			targetRelativePath = target
			complete = calls.callback
		})
		return calls.first()
	}

	private fun codeOf(result: NativeFileStorageResult) = listOf(result.status, result.code)

	private fun manifest() = File(account, "chat_msgs_42.json")

	@Test
	fun atomicCommitWritesThenReplacesAFileAndCleansUp() {
		val first = """{"revision":3,"commitId":"c1","title":"你好"}"""
		val created = commitFile("xingkou_accounts/0a1b/chat_msgs_42.json", first)
		assertEquals(listOf("completed", "OK"), codeOf(created))
		// The data holds the size in bytes, hadPrevious false for a new file, the echoed commitId,
		// and the revision read from the text as the string "3".
		assertEquals(listOf(first.toByteArray().size, false, "c-file", "3"), listOf("size", "hadPrevious", "commitId", "revision").map { created.data!![it] })
		val replaced = commitFile("xingkou_accounts/0a1b/chat_msgs_42.json", """{"revision":5}""")
		// hadPrevious is true now. The revision is taken from the new text even though that text
		// has no commitId.
		assertEquals(listOf(true, "5"), listOf(replaced.data!!["hadPrevious"], replaced.data!!["revision"]))
		assertEquals("""{"revision":5}""", manifest().readText())
		// Only the target remains, so neither a temporary nor a backup file is left.
		assertEquals(listOf("chat_msgs_42.json"), account.list()!!.toList())
		// The pending-replies scope allows pending_replies.json. Text with no revision field gives
		// an empty revision.
		assertEquals("", commitFile("xingkou_accounts/0a1b/pending_replies.json", "[]", fileScope = "pending-replies").data!!["revision"])
		// A callback that throws is logged, and the looper goes on.
		assertEquals("OK", commitFile("xingkou_accounts/0a1b/pending_replies.json", "[1]", fileScope = "pending-replies", calls = Host.Calls(thenThrow = true)).code)
	}

	@Test
	fun atomicCommitChecksBytesScopeAndSize() {
		// "é的" is 2 characters but 5 UTF-8 bytes (2 + 3), so passing its length declares 2 bytes
		// and the commit is refused.
		val text = "é的"
		assertEquals(listOf("failed", "INVALID_ARGUMENT"), codeOf(commitFile("xingkou_accounts/0a1b/chat_msgs_42.json", text, bytes = text.length)))
		// The cases: a name outside the allowed set, a parent step, a chat file under the moments
		// scope, and an unknown scope.
		for ((scope, path) in listOf("chat-authority" to "xingkou_accounts/0a1b/notes.txt", "chat-authority" to "xingkou_accounts/../chat_msgs_1.json",
			"moments" to "xingkou_accounts/0a1b/chat_msgs_42.json", "unknown" to "xingkou_accounts/0a1b/chat_msgs_42.json")) {
			assertEquals(listOf("failed", "PATH_NOT_ALLOWED"), codeOf(commitFile(path, "{}", fileScope = scope)))
		}
		// {"a":1} is 7 bytes, which is over the limit of 6.
		assertEquals(listOf("failed", "TOO_LARGE"), codeOf(commitFile("xingkou_accounts/0a1b/chat_msgs_42.json", "{\"a\":1}", limit = 6)))
		// None of the refused commits left a file behind.
		assertEquals(0, account.list()!!.size)
	}

	@Test
	fun windowCommitWritesChunksAndSwapsTheManifest() {
		manifest().writeText("""{"revision":3,"commitId":"c1"}""")
		// The expected revision 3 and commit c1 match the manifest on disk. The chunk names start
		// with the manifest's base name.
		val result = commitWindow("3", "c1", "c2", _uA(chunk("chat_msgs_42_chunk_r000004_000001.json", "[\"你\"]"), chunk("chat_msgs_42_chunk_r000004_000002.json", "[2]")))
		assertEquals(listOf("completed", "OK"), codeOf(result))
		// Revision 4 comes from the new manifest text, and chunkCount is the number of chunks
		// passed.
		assertEquals(listOf("4", 2, "c2"), listOf(result.data!!["revision"], result.data!!["chunkCount"], result.data!!["commitId"]))
		assertEquals("""{"revision":4,"commitId":"c2"}""", manifest().readText())
		assertEquals("[\"你\"]", File(account, "chat_msgs_42_chunk_r000004_000001.json").readText())
		// Only the manifest and its chunks are present, with no temporary files.
		assertEquals(setOf("chat_msgs_42.json", "chat_msgs_42_chunk_r000004_000001.json", "chat_msgs_42_chunk_r000004_000002.json"), account.list()!!.toSet())

		// c2 is committed, and the commitId and revision are read from the manifest. c1 is not,
		// because the manifest now carries c2.
		assertEquals(listOf(true, "c2", "4"), listOf("committed", "commitId", "revision").map { check("c2").data!![it] })
		assertEquals(false, check("c1").data!!["committed"])
		manifest().delete()
		// With no manifest the outcome cannot be known, so the result is unknown/COMMIT_UNKNOWN
		// rather than committed false.
		assertEquals(listOf("unknown", "COMMIT_UNKNOWN"), codeOf(check("c2")))
	}

	@Test
	fun windowCommitRefusesStaleRevisionsAndRollsBackOnAnExistingChunk() {
		val old = """{"revision":3,"commitId":"c1"}"""
		manifest().writeText(old)
		// Expected revision 2 does not match the manifest's 3, so the result is a conflict and no
		// chunk is written.
		val stale = commitWindow("2", "c1", "c2", _uA(chunk("chat_msgs_42_chunk_r000004_000001.json", "[1]")))
		assertEquals(listOf("conflict", "WRITE_CONFLICT"), codeOf(stale))
		assertEquals(listOf("chat_msgs_42.json"), account.list()!!.toList())

		// A file already sits under the second chunk's name.
		File(account, "chat_msgs_42_chunk_r000004_000002.json").writeText("kept")
		val clash = commitWindow("3", "c1", "c2", _uA(chunk("chat_msgs_42_chunk_r000004_000001.json", "[1]"), chunk("chat_msgs_42_chunk_r000004_000002.json", "[2]")))
		// The commit fails. The chunk written in this attempt is removed, the file that was
		// already there is kept, and the manifest is unchanged.
		assertEquals(listOf("failed", "WRITE_FAILED"), codeOf(clash))
		assertEquals(old, manifest().readText())
		assertEquals("kept", File(account, "chat_msgs_42_chunk_r000004_000002.json").readText())
		assertEquals(setOf("chat_msgs_42.json", "chat_msgs_42_chunk_r000004_000002.json"), account.list()!!.toSet())

		// The test expects five chunks to be more than the writer takes.
		val five = UTSArray<ChatAuthorityWindowChunk>().apply { for (i in 1..5) push(chunk("chat_msgs_42_chunk_r000004_00000$i.json", "[]")) }
		// The cases: a chunk named for a different manifest, manifest text whose commitId is not
		// the new one, and five chunks.
		for (invalid in listOf(
			commitWindow("3", "c1", "c2", _uA(chunk("group_msgs_42_chunk_r000004_000001.json", "[1]"))),
			commitWindow("3", "c1", "c2", _uA(chunk("chat_msgs_42_chunk_r000004_000001.json", "[1]")), manifest = """{"commitId":"other"}"""),
			commitWindow("3", "c1", "c2", five))) {
			assertEquals(listOf("failed", "INVALID_ARGUMENT"), codeOf(invalid))
		}
	}

	@Test
	fun fileOperationsDeleteAndRenameWithinTheWhitelist() {
		manifest().writeText("{}")
		File(account, "chat_msgs_42.json.tmp").writeText("stale")
		// A rename to a .broken-1 name inside the same folder is allowed.
		val renamed = operate("rename", "xingkou_accounts/0a1b/chat_msgs_42.json", "xingkou_accounts/0a1b/chat_msgs_42.json.broken-1")
		assertEquals(listOf("completed", "OK", "rename"), codeOf(renamed) + renamed.data!!["operation"])
		assertTrue(File(account, "chat_msgs_42.json.broken-1").exists())
		// The target .tmp already exists, and the rename is refused with WRITE_FAILED rather than
		// replacing it.
		assertEquals(listOf("failed", "WRITE_FAILED"), codeOf(operate("rename", "xingkou_accounts/0a1b/chat_msgs_42.json.broken-1", "xingkou_accounts/0a1b/chat_msgs_42.json.tmp")))
		// The same path is deleted twice, and the second delete of an already missing file still
		// reports OK.
		for (path in listOf("xingkou_accounts/0a1b/chat_msgs_42.json.tmp", "xingkou_accounts/0a1b/chat_msgs_42.json.tmp")) {
			val deleted = operate("delete", path)
			assertEquals(listOf("completed", "OK", "delete"), codeOf(deleted) + deleted.data!!["operation"])
		}
		assertFalse(File(account, "chat_msgs_42.json.tmp").exists())
		// The cases: a name outside the allowed set, an unknown operation, and a rename into
		// another account folder. Each is refused with PATH_NOT_ALLOWED.
		assertEquals(listOf("failed", "PATH_NOT_ALLOWED"), codeOf(operate("delete", "xingkou_accounts/0a1b/notes.txt")))
		assertEquals(listOf("failed", "PATH_NOT_ALLOWED"), codeOf(operate("copy", "xingkou_accounts/0a1b/chat_msgs_42.json.broken-1")))
		assertEquals(listOf("failed", "PATH_NOT_ALLOWED"), codeOf(operate("rename", "xingkou_accounts/0a1b/chat_msgs_42.json.broken-1", "xingkou_accounts/ff/chat_msgs_42.json")))
	}

	@Test
	fun cancelEndsAQueuedCommitBeforeItWrites() {
		val latch = CountDownLatch(1)
		// Occupying the write executor with a task that waits on the latch keeps the commit
		// queued.
		CHAT_AUTHORITY_WRITE_EXECUTOR.execute { latch.await() }
		val calls = Host.Calls()
		try {
			commitAtomicTextFileByJs(AtomicTextFileOptionsJSONObject().apply {
				requestId = "write-queued"
				rootPath = root.path
				scope = "chat-authority"
				relativePath = "xingkou_accounts/0a1b/chat_msgs_42.json"
				text = "{}"
				expectedBytes = 2
				maxBytes = 16
				commitId = "c1"
				complete = calls.callback
			})
			// Cancelling while the commit is queued returns true.
			assertTrue(cancelByJs("write-queued"))
		} finally {
			// The latch is released in finally, so the executor is never left blocked.
			latch.countDown()
		}
		// The callback reports cancelled, and the manifest was never written.
		assertEquals(listOf("cancelled", "CANCELLED"), codeOf(calls.first()))
		assertFalse(manifest().exists())
		// After completion, the id is no longer known.
		assertFalse(cancelByJs("write-queued"))
	}
}
