/*
 * Reverse-geocodes a latitude and longitude into one readable address string using Android's
 * system Geocoder. Bad coordinates or a missing geocoder are reported through fail at once, on the
 * calling thread. Otherwise the blocking lookup runs on the "io" dispatcher, and every result is
 * posted back through the dispatcher captured on entry. The text comes from the first address
 * line, or else from the address components joined together with repeats dropped.
 * resolveSystemAddressByJs adapts JSON-object options for JS callers.
 */
package uts.sdk.modules.helloAndroidSystemGeocoder

import android.content.Context
import android.location.Address
import android.location.Geocoder
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.includes
import io.dcloud.uts.task.UTSTaskDispatcher
import java.util.Locale

/**
 * Accepts latitude in [-90, 90] and longitude in [-180, 180], bounds included, so latitude 91
 * fails with GEOCODE_ARGUMENT_INVALID before any thread switch.
 */
val resolveSystemAddress = fun(options: ResolveSystemAddressOptions) {
	if (options.latitude < -90.0 || options.latitude > 90.0 || options.longitude < -180.0 || options.longitude > 180.0) {
		options.fail?.invoke(geocodeError("GEOCODE_ARGUMENT_INVALID", "位置坐标无效"))
		return
	}

	if (!Geocoder.isPresent()) {
		options.fail?.invoke(geocodeError("GEOCODER_UNAVAILABLE", "设备未提供系统地址解析服务"))
		return
	}

	// Captured before the switch so dispatchSuccess and dispatchFailure post to this dispatcher
	// rather than the io one.
	val taskDispatcher = UTSAndroid.getDispatcher()
	// 在 io 线程上执行阻塞的地址解析，结果回到调用方的线程派发
	UTSAndroid.getDispatcher("io").async({ _ ->
		try {
			val context: Context = UTSAndroid.getAppContext()
				?: throw UTSError("app context unavailable")
			val geocoder = Geocoder(context, Locale.getDefault())
			// Requests at most one candidate; only addresses[0] is ever read.
			val addresses = geocoder.getFromLocation(
				options.latitude.toDouble(),
				options.longitude.toDouble(),
				1
			)
			if (addresses == null || addresses.size == 0) {
				dispatchFailure(
					taskDispatcher,
					options,
					geocodeError("ADDRESS_UNAVAILABLE", "系统未返回可读地址")
				)
				return@async
			}

			val address = buildReadableAddress(addresses[0])
			// Reached when the address has no usable line and all six components are blank.
			if (address.length == 0) {
				dispatchFailure(
					taskDispatcher,
					options,
					geocodeError("ADDRESS_UNAVAILABLE", "系统未返回可读地址")
				)
				return@async
			}
			dispatchSuccess(taskDispatcher, options, address)
		} catch (e: Throwable) {
			dispatchFailure(
				taskDispatcher,
				options,
				geocodeError("GEOCODE_FAILED", "系统地址解析失败")
			)
		}
	}, null)
}

fun geocodeError(code: String, message: String): SystemAddressError {
	return SystemAddressError(
		code,
		message
	)
}

fun dispatchSuccess(
	dispatcher: UTSTaskDispatcher,
	options: ResolveSystemAddressOptions,
	address: String
) {
	dispatcher.async({ _ ->
		options.success?.invoke(SystemAddressResult(
			address
		))
	}, null)
}

fun dispatchFailure(
	dispatcher: UTSTaskDispatcher,
	options: ResolveSystemAddressOptions,
	error: SystemAddressError
) {
	dispatcher.async({ _ ->
		options.fail?.invoke(error)
	}, null)
}

/**
 * Adds trimmed text unless it is blank or already contained in an existing part. With ["Beijing
 * City"], adding "Beijing" is skipped. With ["Beijing"], adding "Beijing City" is still added,
 * because only existing parts are searched for the new text.
 */
fun appendPart(parts: UTSArray<String>, value: String?) {
	val normalized = value ?: ""
	val text = normalized.trim()
	if (text.length == 0) {
		return
	}
	// 跳过已存在或已被包含的片段
	var index: Number = 0
	while (index < parts.length) {
		if (parts[index] == text || parts[index].includes(text)) {
			return
		}
		index++
	}
	parts.push(text)
}

/**
 * Prefers the trimmed first address line. Otherwise it joins the components from province level
 * down to the feature name, with no separator, so adminArea "Guangdong" and locality "Shenzhen"
 * give "GuangdongShenzhen".
 */
fun buildReadableAddress(address: Address): String {
	val addressLine = if (address.maxAddressLineIndex >= 0)
		address.getAddressLine(0)
	else null
	if (addressLine != null && addressLine.trim().length > 0) {
		return addressLine.trim()
	}

	val parts = UTSArray<String>()
	appendPart(parts, address.adminArea)
	appendPart(parts, address.locality)
	appendPart(parts, address.subLocality)
	appendPart(parts, address.thoroughfare)
	appendPart(parts, address.subThoroughfare)
	appendPart(parts, address.featureName)
	return parts.join("")
}

/**
 * Wraps the untyped UTSCallback fields in typed lambdas so the core function sees only
 * ResolveSystemAddressOptions.
 */
fun resolveSystemAddressByJs(options: ResolveSystemAddressOptionsJSONObject) {
	resolveSystemAddress(ResolveSystemAddressOptions(
		options.latitude,
		options.longitude,
		fun(result: SystemAddressResult) {
			options.success?.invoke(result)
		},
		fun(error: SystemAddressError) {
			options.fail?.invoke(error)
		}
	))
}
