package hydraulic.kotlin.utils.text

/** [text] cut to [length] characters, with an ellipsis when it was cut. */
public fun truncate(text: String, length: Int): String = if (text.length <= length) text else text.take(length) + "…"
