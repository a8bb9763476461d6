package uts.sdk.modules.helloAndroidAudioCopy

import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.Host
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class AudioCopyTest {
	private lateinit var music: File

	@Before
	fun start() {
		Host.start()
		// dataFolder recreates the folder, so no file from a previous test remains.
		music = Host.dataFolder("music")
	}

	private fun copy(uri: String, path: String, destination: File, name: String): Host.Calls {
		val calls = Host.Calls()
		copyAudioToDocumentsByJs(CopyAudioOptionsJSONObject().apply {
			sourceUri = uri
			sourcePath = path
			destinationDirectory = destination.path
			storedName = name
			success = calls.callback
			fail = calls.callback
		})
		return calls
	}

	@Test
	fun copiesFromPathsAndContentUrisReplacingAnOlderFile() {
		// Byte values cycle from 0 to 250, so a shifted or truncated copy shows up in
		// assertArrayEquals.
		val bytes = ByteArray(300_000) { (it % 251).toByte() }
		val source = File(Host.dataFolder("incoming"), "song.mp3").apply { writeBytes(bytes) }
		File(music, "music_a.mp3").writeText("old")
		for ((uri, path) in listOf("" to source.path, "" to "file://" + source.path)) {
			val result = copy(uri, path, music, "music_a.mp3").first<CopyAudioResult>()
			assertEquals("music_a.mp3", result.storedName)
			assertEquals(bytes.size.toLong(), result.size.toLong())
			assertArrayEquals(bytes, File(music, "music_a.mp3").readBytes())
		}
		val uri = "content://media/external/audio/media/7"
		// The resolver returns these three bytes for this URI. No path is given, so only the URI
		// can supply the data.
		shadowOf(Host.application.contentResolver).registerInputStream(Uri.parse(uri), ByteArrayInputStream(byteArrayOf(1, 2, 3)))
		// An upper-case extension is accepted and kept as given.
		assertEquals(3L, copy(uri, "", music, "music_b.M4A").first<CopyAudioResult>().size.toLong())
		assertArrayEquals(byteArrayOf(1, 2, 3), File(music, "music_b.M4A").readBytes())
	}

	@Test
	fun badStoredNamesOrSourcesFailAtOnce() {
		// The cases: a wrong prefix, a parent step, a slash, an .exe extension, a trailing dot, no
		// extension, and finally a relative source path with a valid name.
		for ((path, name) in listOf("/a.mp3" to "song.mp3", "/a.mp3" to "music_../x.mp3", "/a.mp3" to "music_a/b.mp3",
			"/a.mp3" to "music_a.exe", "/a.mp3" to "music_a.", "/a.mp3" to "music_a", "relative.mp3" to "music_a.mp3")) {
			val calls = copy("", path, music, name)
			// The single value is there without a looper turn, so the refusal happens during the
			// call.
			assertEquals(1, calls.values.size)
			assertEquals("COPY_ARGUMENT_INVALID", (calls.values[0] as CopyAudioError).code)
		}
	}

	@Test
	fun outsideDestinationsAndMissingSourcesFailKeepingWhatWasThere() {
		val source = File(Host.dataFolder("incoming"), "song.mp3").apply { writeBytes(byteArrayOf(9)) }
		val outside = Files.createTempDirectory("outside").toFile()
		// Nothing may be written into the outside folder.
		assertEquals("COPY_FAILED", copy("", source.path, outside, "music_a.mp3").first<CopyAudioError>().code)
		assertFalse(File(outside, "music_a.mp3").exists())

		File(music, "music_a.mp3").writeText("old")
		// Both the URI and the path fail. The folder keeps only the old file with its old content,
		// and no temporary or partial file is left.
		assertEquals("COPY_FAILED", copy("content://media/none", "/missing/song.mp3", music, "music_a.mp3").first<CopyAudioError>().code)
		assertEquals(listOf("music_a.mp3"), music.list()!!.toList())
		assertEquals("old", File(music, "music_a.mp3").readText())
	}
}
