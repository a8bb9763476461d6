/*
 * Runs a short demonstration run: the host starts before the test, then the secure-credential,
 * account-data read, atomic write and chat-authority read modules are each called through their JS
 * entry with input built here, and each result is printed as JSON. The calls share only the app
 * data folders made by Host.dataFolder. The write must come before the chat read, because the read
 * asks for the file the write has just committed. Each asynchronous call is handed a Host.Calls
 * callback, and first() then turns the main looper until that callback fires.
 */
package uts.sdk.modules

import io.dcloud.uts.JSON
import io.dcloud.uts._uA
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.helloAndroidAccountDataRead.ReadAccountTextFilesOptionsJSONObject
import uts.sdk.modules.helloAndroidAccountDataRead.readAccountTextFilesByJs
import uts.sdk.modules.helloAndroidChatAuthorityRead.ChatAuthorityFileRequest
import uts.sdk.modules.helloAndroidChatAuthorityRead.ReadChatAuthorityFilesOptionsJSONObject
import uts.sdk.modules.helloAndroidChatAuthorityRead.readChatAuthorityFilesByJs
import uts.sdk.modules.helloAndroidChatAuthorityWrite.AtomicTextFileOptionsJSONObject
import uts.sdk.modules.helloAndroidChatAuthorityWrite.commitAtomicTextFileByJs
import uts.sdk.modules.helloAppSecureCredentials.getItemByJs
import uts.sdk.modules.helloAppSecureCredentials.setItemByJs
import java.io.File

/**
 * The example: the host's part, then a few module calls through their JS entries, on input written
 * here, each result printed as JSON. Run it with: mvn -B -q test -Pexample
 */
@RunWith(RobolectricTestRunner::class)
class Example {
	@Before
	fun start() = Host.start()

	/**
	 * Prints one line per call: the call's name, then its result serialized by JSON.stringify.
	 */
	private fun show(call: String, result: Any?) = println("$call -> ${JSON.stringify(result)}")

	@Test
	fun run() {
		// These two return their values directly with no callback, and the get reads back the key
		// the set has just stored.
		show("setItemByJs", setItemByJs("auth_refresh_token", "token-0001"))
		show("getItemByJs", getItemByJs("auth_refresh_token"))

		val folder = Host.dataFolder("account_data")
		File(folder, "data_chats.json").writeText("""{"chats":["你好"]}""")
		val read = Host.Calls()
		readAccountTextFilesByJs(ReadAccountTextFilesOptionsJSONObject().apply {
			directoryPath = folder.path
			// data_missing.json is never written, so it is expected to come back listed as missing
			// next to the file that was read.
			fileNames = _uA("data_chats.json", "data_missing.json")
			success = read.callback
			// Success and fail share one callback, so first() returns whichever arrives: the
			// result or an error object.
			fail = read.callback
		})
		show("readAccountTextFilesByJs", read.first())

		val root = Host.dataFolder("chat_root")
		// Creates the account folder under the root that both the write and the later read point
		// at.
		File(root, "xingkou_accounts/0a1b").mkdirs()
		val write = Host.Calls()
		val manifest = """{"revision":1,"commitId":"c1"}"""
		commitAtomicTextFileByJs(AtomicTextFileOptionsJSONObject().apply {
			requestId = "example-write"
			rootPath = root.path
			scope = "chat-authority"
			relativePath = "xingkou_accounts/0a1b/chat_msgs_42.json"
			text = manifest
			// expectedBytes is the UTF-8 byte count of the text, and a count that does not match
			// is refused. This text is ASCII, so the count equals its length.
			expectedBytes = manifest.toByteArray().size
			maxBytes = 1024
			commitId = "c1"
			complete = write.callback
		})
		show("commitAtomicTextFileByJs", write.first())

		val chat = Host.Calls()
		readChatAuthorityFilesByJs(ReadChatAuthorityFilesOptionsJSONObject().apply {
			requestId = "example-read"
			rootPath = root.path
			directoryPath = File(root, "xingkou_accounts/0a1b").path
			// pending_replies.json is not written here, so it is expected back as missing.
			requests = _uA(ChatAuthorityFileRequest("chat_msgs_42.json", 4096), ChatAuthorityFileRequest("pending_replies.json", 4096))
			// Asks for the folder's listing as well as the file contents.
			includeInventory = true
			complete = chat.callback
		})
		show("readChatAuthorityFilesByJs", chat.first())
	}
}
