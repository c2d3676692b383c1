package ru.garsario.garsario.core.push

// Returns the value only if it is safe to use as a single URL path segment.
fun targetHint076(value: String?): String? = value?.takeIf {
    // Null for blank, padded or over-191-character values, and for any control character or slash.
    it.length in 1..191 && it == it.trim() && it != "." && it != ".." &&
        it.none { c -> c.isISOControl() || c == '/' || c == '\\' }
}
