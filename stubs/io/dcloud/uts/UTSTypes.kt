// Stand-in for the app framework's runtime (io.dcloud.uts), which no registry serves: the types
// that the modules' Kotlin, compiled from UTS, is written against.
package io.dcloud.uts

import com.google.gson.GsonBuilder
import com.google.gson.JsonSerializer

typealias string = String
typealias number = Number
typealias boolean = Boolean

/** Marks a field that the framework never hands over as null. */
annotation class JsonNotNull

open class UTSObject

/** A JS object literal: keys and values in the order they were set. */
open class UTSJSONObject : UTSObject() {
	private val values = LinkedHashMap<String, Any?>()

	operator fun set(key: String, value: Any?) {
		values[key] = value
	}

	operator fun get(key: String): Any? = values[key]

	internal fun toMap(): Map<String, Any?> = values
}

/** A JS array: a real list, indexed by Int or Number. */
open class UTSArray<E> : ArrayList<E>() {
	val length: Number
		get() = size

	fun push(vararg items: E): Number {
		addAll(items)
		return size
	}

	operator fun get(index: Number): E = get(index.toInt())

	fun includes(item: E): Boolean = contains(item)

	fun join(separator: String = ","): String = joinToString(separator)

	/** Sorts in place by compareFn's sign, as JS does, and returns the same array. */
	fun sort(compareFn: (E, E) -> Number): UTSArray<E> {
		sortWith { left, right -> compareFn(left, right).toDouble().compareTo(0.0) }
		return this
	}
}

fun <E> _uA(vararg items: E): UTSArray<E> {
	val array = UTSArray<E>()
	array.addAll(items)
	return array
}

/** Its string form is its message alone, as in JS. */
open class UTSError(message: String) : Exception(message) {
	override fun toString(): String = message ?: ""
}

/**
 * A JS function handed to native code. Invoking it hands the arguments to the JS side, here the
 * host's handler. fnJS is free for native code to cache a typed wrapper in.
 */
open class UTSCallback(private val handler: (List<Any?>) -> Unit = {}) {
	open var fnJS: Any? = null

	open operator fun invoke(vararg args: Any?): Any? {
		handler(args.toList())
		return null
	}
}

object console {
	fun log(vararg args: Any?) {
		println(args.joinToString(" "))
	}
}

object JSON {
	private val gson = GsonBuilder()
		.disableHtmlEscaping()
		.registerTypeHierarchyAdapter(UTSJSONObject::class.java,
			JsonSerializer<UTSJSONObject> { value, _, context -> context.serialize(value.toMap()) })
		.create()

	fun stringify(value: Any?): String = gson.toJson(value)
}
