/*
 * Checks the secure credential store through setItemByJs, getItemByJs and removeItemByJs. It reads
 * the SharedPreferences file the module writes to see what is actually stored. Every call returns
 * a SecureItemResult, which assertResult compares whole as ok, found, value and code.
 */
package uts.sdk.modules.helloAppSecureCredentials

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.Host
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class SecureCredentialsTest {
	@Before
	fun start() = Host.start()

	private fun preferences() = Host.application.getSharedPreferences("xingkou_secure_credentials", Context.MODE_PRIVATE)

	private fun assertResult(result: SecureItemResult, ok: Boolean, found: Boolean, value: String, code: String) {
		assertEquals(listOf(ok, found, value, code), listOf(result.ok, result.found, result.value, result.code))
	}

	@Test
	fun setItemKeepsOnlyCiphertextAndGetItemReadsItBack() {
		val secret = "abc-refresh-令牌-0001"
		assertResult(setItemByJs("auth_refresh_token", secret), true, true, "", "")
		val stored = preferences().getString("auth_refresh_token", null)!!
		assertFalse(stored.contains("abc-refresh"))
		// The stored form must be two Base64 parts joined by one colon, and the tamper test splits
		// it into initialisation vector and ciphertext.
		assertTrue(Regex("^[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+$").matches(stored))
		assertResult(getItemByJs("auth_refresh_token"), true, true, secret, "")
	}

	@Test
	fun removeItemForgetsOneKeyAndLeavesTheOther() {
		setItemByJs("auth_refresh_token", "abc")
		setItemByJs("auth_access_token", "xyz")
		assertResult(removeItemByJs("auth_refresh_token"), true, false, "", "")
		assertResult(getItemByJs("auth_refresh_token"), true, false, "", "")
		assertResult(getItemByJs("auth_access_token"), true, true, "xyz", "")
	}

	@Test
	fun invalidKeysAndEmptyValuesTouchNoStorage() {
		// Each key breaks the accepted form: a wrong prefix, nothing after the prefix, an
		// upper-case letter, 49 characters after the prefix, or a trailing newline.
		for (key in listOf("refresh_token", "auth_", "auth_Upper", "auth_" + "a".repeat(49), "auth_token\n")) {
			assertResult(setItemByJs(key, "abc"), false, false, "", "INVALID_ARGUMENT")
			assertResult(getItemByJs(key), false, false, "", "INVALID_ARGUMENT")
			assertResult(removeItemByJs(key), false, false, "", "INVALID_ARGUMENT")
		}
		assertResult(setItemByJs("auth_refresh_token", ""), false, false, "", "INVALID_ARGUMENT")
		// None of the rejected calls, including the empty value, may leave any entry in the
		// preferences file.
		assertTrue(preferences().all.isEmpty())
	}

	@Test
	fun aPayloadThatDoesNotDecryptIsReadFailed() {
		setItemByJs("auth_refresh_token", "abc")
		val (iv, ciphertext) = preferences().getString("auth_refresh_token", null)!!.split(":")
		// Flipping the low bit of the first ciphertext byte must make the read fail rather than
		// return other text. Payloads with no colon or with an empty first part must fail the same
		// way.
		val flipped = Base64.getDecoder().decode(ciphertext).also { it[0] = (it[0].toInt() xor 1).toByte() }
		val tampered = iv + ":" + Base64.getEncoder().encodeToString(flipped)
		for (payload in listOf(tampered, "no-separator", ":half")) {
			preferences().edit().putString("auth_refresh_token", payload).commit()
			assertResult(getItemByJs("auth_refresh_token"), false, false, "", "READ_FAILED")
		}
	}
}
