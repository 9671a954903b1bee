/*
 * Cuts text longer than length to that many characters plus "…", so a result can be length + 1
 * long.
 */
package hydraulic.kotlin.utils.text

public fun truncate(text: String, length: Int): String = if (text.length <= length) text else text.take(length) + "…"
