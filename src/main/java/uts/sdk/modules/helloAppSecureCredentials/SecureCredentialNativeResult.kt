/*
 * Raw native outcome: success flag, presence flag, decrypted value and error code.
 */
package uts.sdk.modules.helloAppSecureCredentials

data class SecureCredentialNativeResult(
	val ok: Boolean,
	val found: Boolean,
	val value: String,
	val code: String
)
