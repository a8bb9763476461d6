/*
 * Stores credential strings in a private SharedPreferences file, encrypted with AES-GCM under a
 * 256-bit key kept in the Android keystore. Each public method first needs an app context and
 * returns CONTEXT_UNAVAILABLE without one. A write stores the base64 IV and base64 ciphertext
 * joined by a colon, and a read splits and decrypts that text. Errors in setItem and getItem
 * become result codes rather than thrown exceptions.
 */
package uts.sdk.modules.helloAppSecureCredentials

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import io.dcloud.uts.UTSAndroid
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object SecureCredentialNative {
	private const val PREFERENCES = "xingkou_secure_credentials"
	private const val KEY_ALIAS = "xingkou.auth.credentials.v1"
	private const val TRANSFORMATION = "AES/GCM/NoPadding"

	@Suppress("DEPRECATION")
	private fun context(): Context? = UTSAndroid.getAppContext()

	private fun keyStore(): KeyStore {
		return KeyStore.getInstance("AndroidKeyStore").apply {
			load(null)
		}
	}

	/**
	 * Reuses the key stored under KEY_ALIAS and generates it only when absent, so every encrypt
	 * and decrypt after the first shares one key.
	 */
	private fun secretKey(): SecretKey {
		val existing = keyStore().getKey(KEY_ALIAS, null)
		if (existing is SecretKey) {
			return existing
		}

		val generator = KeyGenerator.getInstance(
			KeyProperties.KEY_ALGORITHM_AES,
			"AndroidKeyStore"
		)
		val spec = KeyGenParameterSpec.Builder(
			KEY_ALIAS,
			KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
		)
			.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
			.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
			.setKeySize(256)
			.build()
		generator.init(spec)
		return generator.generateKey()
	}

	private fun encode(bytes: ByteArray): String {
		return Base64.encodeToString(bytes, Base64.NO_WRAP)
	}

	private fun decode(value: String): ByteArray {
		return Base64.decode(value, Base64.NO_WRAP)
	}

	private fun encrypt(value: String): String {
		val cipher = Cipher.getInstance(TRANSFORMATION)
		cipher.init(Cipher.ENCRYPT_MODE, secretKey())
		// The cipher picks the IV at init, so it must be saved with the ciphertext for decrypt to
		// pass the same IV back.
		val iv = cipher.getIV()
		val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
		return "${encode(iv)}:${encode(encrypted)}"
	}

	private fun decrypt(payload: String): String {
		val separator = payload.indexOf(':')
		// Base64 output has no colon, so the first colon splits IV from ciphertext; a missing,
		// leading or trailing colon throws, which getItem reports as READ_FAILED.
		require(separator > 0 && separator < payload.length - 1)
		val cipher = Cipher.getInstance(TRANSFORMATION)
		val iv = decode(payload.substring(0, separator))
		cipher.init(
			Cipher.DECRYPT_MODE,
			secretKey(),
			GCMParameterSpec(128, iv)
		)
		// doFinal also checks the 128-bit GCM tag, so altered or foreign data throws here instead
		// of returning wrong text.
		val decrypted = cipher.doFinal(decode(payload.substring(separator + 1)))
		return String(decrypted, Charsets.UTF_8)
	}

	@JvmStatic
	fun setItem(key: String, value: String): SecureCredentialNativeResult {
		val targetContext = context()
			?: return SecureCredentialNativeResult(false, false, "", "CONTEXT_UNAVAILABLE")
		try {
			val saved = targetContext
				.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
				.edit()
				.putString(key, encrypt(value))
				.commit()
			// commit writes synchronously and returns whether it succeeded; that one flag sets
			// both ok and found.
			return SecureCredentialNativeResult(saved, saved, "", if (saved) "" else "WRITE_FAILED")
		} catch (_: Throwable) {
			return SecureCredentialNativeResult(false, false, "", "WRITE_FAILED")
		}
	}

	@JvmStatic
	fun getItem(key: String): SecureCredentialNativeResult {
		val targetContext = context()
			?: return SecureCredentialNativeResult(false, false, "", "CONTEXT_UNAVAILABLE")
		val encrypted = targetContext
			.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
			.getString(key, null)
			?: return SecureCredentialNativeResult(true, false, "", "")

		return try {
			SecureCredentialNativeResult(true, true, decrypt(encrypted), "")
		} catch (_: Throwable) {
			SecureCredentialNativeResult(false, false, "", "READ_FAILED")
		}
	}

	@JvmStatic
	fun removeItem(key: String): SecureCredentialNativeResult {
		val targetContext = context()
			?: return SecureCredentialNativeResult(false, false, "", "CONTEXT_UNAVAILABLE")
		val removed = targetContext
			.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
			.edit()
			.remove(key)
			.commit()
		// found is always false here, whether or not the key existed.
		return SecureCredentialNativeResult(removed, false, "", if (removed) "" else "REMOVE_FAILED")
	}
}
