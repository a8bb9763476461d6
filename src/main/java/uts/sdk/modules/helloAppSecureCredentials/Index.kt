/*
 * Validates credential keys and values, passes valid set, get and remove requests to
 * SecureCredentialNative, and copies its result into a SecureItemResult for script callers.
 * Invalid input never reaches storage; it yields ok false, found false and code INVALID_ARGUMENT.
 */
package uts.sdk.modules.helloAppSecureCredentials

import io.dcloud.uts.UTSRegExp

val setItem: (
  key: String,
  value: String
) -> SecureItemResult = fun(key: String, value: String): SecureItemResult {
	// Keys must be auth_ followed by 1 to 48 lowercase letters or underscores, so auth_token
	// passes while auth_ or Auth_token fail; only setItem also rejects an empty value.
	if (!UTSRegExp("^auth_[a-z_]{1,48}$", "").test(key) || value.isEmpty()) {
		return result(false, false, "", "INVALID_ARGUMENT")
	}
	return nativeResult(SecureCredentialNative.setItem(key, value))
}

val getItem: (key: String) -> SecureItemResult = fun(key: String): SecureItemResult {
	if (!UTSRegExp("^auth_[a-z_]{1,48}$", "").test(key)) {
		return result(false, false, "", "INVALID_ARGUMENT")
	}
	return nativeResult(SecureCredentialNative.getItem(key))
}

val removeItem: (key: String) -> SecureItemResult = fun(key: String): SecureItemResult {
	if (!UTSRegExp("^auth_[a-z_]{1,48}$", "").test(key)) {
		return result(false, false, "", "INVALID_ARGUMENT")
	}
	return nativeResult(SecureCredentialNative.removeItem(key))
}

fun result(
	ok: Boolean,
	found: Boolean,
	value: String,
	code: String
): SecureItemResult {
	return SecureItemResult(ok, found, value, code)
}

/**
 * Copies field for field, so native codes such as READ_FAILED or WRITE_FAILED reach the caller
 * unchanged.
 */
fun nativeResult(value: SecureCredentialNativeResult): SecureItemResult {
	return result(value.ok, value.found, value.value, value.code)
}

fun setItemByJs(key: String, value: String): SecureItemResult {
	return setItem(key, value)
}

fun getItemByJs(key: String): SecureItemResult {
	return getItem(key)
}

fun removeItemByJs(key: String): SecureItemResult {
	return removeItem(key)
}
