// Stand-in for the app framework's runtime (io.dcloud.uts), which no registry serves: JS regular
// expressions and the JS string members the modules call.
package io.dcloud.uts

import java.util.regex.Pattern

/**
 * A JS RegExp on java.util.regex. Without the "m" flag, JS's `$` matches only at the very end, so
 * it becomes `\z`; "i", "m" and "s" map to Java's flags, "g" makes replace replace every match.
 */
open class UTSRegExp(val source: String, val flags: String) {
	internal val pattern: Pattern = Pattern.compile(
		if (flags.contains('m')) source else endAnchored(source),
		(if (flags.contains('i')) Pattern.CASE_INSENSITIVE else 0) or
			(if (flags.contains('m')) Pattern.MULTILINE else 0) or
			(if (flags.contains('s')) Pattern.DOTALL else 0)
	)

	/** JS search semantics: true when the pattern matches anywhere in the string. */
	fun test(string: String): Boolean = pattern.matcher(string).find()

	private fun endAnchored(source: String): String {
		val out = StringBuilder()
		var inClass = false
		var index = 0
		while (index < source.length) {
			val character = source[index]
			when {
				character == '\\' && index + 1 < source.length -> { out.append(character).append(source[index + 1]); index++ }
				character == '[' -> { inClass = true; out.append(character) }
				character == ']' -> { inClass = false; out.append(character) }
				character == '$' && !inClass -> out.append("\\z")
				else -> out.append(character)
			}
			index++
		}
		return out.toString()
	}
}

/** JS replace: the first match, or every match with "g"; `$&`, `$n` and `$$` as in JS. */
fun String.replace(regExp: UTSRegExp, replacement: String): String {
	val javaReplacement = StringBuilder()
	var index = 0
	while (index < replacement.length) {
		val character = replacement[index]
		val next = replacement.getOrNull(index + 1)
		when {
			character == '$' && next == '$' -> { javaReplacement.append("\\$"); index++ }
			character == '$' && next == '&' -> { javaReplacement.append("$0"); index++ }
			character == '$' && next != null && next.isDigit() -> javaReplacement.append(character)
			character == '$' || character == '\\' -> javaReplacement.append('\\').append(character)
			else -> javaReplacement.append(character)
		}
		index++
	}
	val matcher = regExp.pattern.matcher(this)
	return if (regExp.flags.contains('g')) matcher.replaceAll(javaReplacement.toString()) else matcher.replaceFirst(javaReplacement.toString())
}

fun String.includes(searchString: String, position: Number = 0): Boolean = indexOf(searchString, position.toInt()) >= 0

fun String.lastIndexOf(searchString: String, position: Number = length): Number =
	lastIndexOf(searchString, startIndex = position.toInt(), ignoreCase = false)

/** JS substring: both ends are clamped to the string, and swapped when start is past end. */
fun String.substring(start: Number, end: Number = length): String {
	val from = start.toInt().coerceIn(0, length)
	val to = end.toInt().coerceIn(0, length)
	return substring(startIndex = minOf(from, to), endIndex = maxOf(from, to))
}
