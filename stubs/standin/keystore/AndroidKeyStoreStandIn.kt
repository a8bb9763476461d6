// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider of that name
// with a KeyStore that keeps secret keys by alias and an AES KeyGenerator that takes a
// KeyGenParameterSpec and keeps the key it makes under the spec's alias. The JDK's ciphers encrypt
// with those keys. The host registers it once (register()).
package standin.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Keeps AES keys in one in-memory map shared by every Store and AesGenerator, so they vanish when
 * the process ends, whereas the device's AndroidKeyStore keeps them across restarts.
 */
class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "Stand-in for the device's AndroidKeyStore") {
	init {
		put("KeyStore.$NAME", Store::class.java.name)
		put("KeyGenerator.AES", AesGenerator::class.java.name)
	}

	companion object {
		const val NAME = "AndroidKeyStore"
		internal val keys = ConcurrentHashMap<String, SecretKey>()

		fun register() {
			if (Security.getProvider(NAME) == null) {
				Security.addProvider(AndroidKeyStoreStandIn())
			}
		}
	}

	class Store : KeyStoreSpi() {
		override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
		override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
		override fun engineGetCertificate(alias: String): Certificate? = null
		override fun engineGetCreationDate(alias: String): Date? = null
		override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
			keys[alias] = key as? SecretKey ?: throw KeyStoreException("only secret keys are kept")
		}
		override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
			throw KeyStoreException("only secret keys are kept")
		}
		override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
			throw KeyStoreException("only secret keys are kept")
		}
		override fun engineDeleteEntry(alias: String) {
			keys.remove(alias)
		}
		override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
		override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
		override fun engineSize(): Int = keys.size
		override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
		override fun engineIsCertificateEntry(alias: String): Boolean = false
		override fun engineGetCertificateAlias(cert: Certificate): String? = null
		override fun engineStore(stream: OutputStream?, password: CharArray?) {}
		override fun engineLoad(stream: InputStream?, password: CharArray?) {}
	}

	class AesGenerator : KeyGeneratorSpi() {
		private var spec: KeyGenParameterSpec? = null
		private var random = SecureRandom()

		override fun engineInit(random: SecureRandom?) {
			throw IllegalStateException("a KeyGenParameterSpec is required")
		}

		override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
			spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")
			if (random != null) this.random = random
		}

		override fun engineInit(keysize: Int, random: SecureRandom?) {
			throw IllegalStateException("a KeyGenParameterSpec is required")
		}

		override fun engineGenerateKey(): SecretKey {
			val spec = spec ?: throw IllegalStateException("not initialised")
			val bytes = ByteArray(if (spec.keySize > 0) spec.keySize / 8 else 32)
			random.nextBytes(bytes)
			// A plain SecretKeySpec exposes its bytes and ignores the spec's purposes, block modes
			// and paddings, while device AndroidKeyStore keys withhold their material and enforce
			// those restrictions.
			val key = SecretKeySpec(bytes, "AES")
			keys[spec.keystoreAlias] = key
			return key
		}
	}
}
