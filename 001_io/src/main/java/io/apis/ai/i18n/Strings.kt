package io.apis.ai.i18n

/**
 * Runtime lookup over the active language's resource map.
 *
 * Missing keys render as `<key>`.
 *
 * Parametrized keys use `{0}`, `{1}` placeholders; plurals pick between a
 * "one" key and an "other" key.
 */
class Strings(private val map: Map<String, String>) {

    /** Fetch [key] or return the `<key>` sentinel so a typo is visible in the UI. */
    operator fun get(key: String): String = map[key] ?: "<$key>"

    /** Fetch [key] and interpolate `{0}`, `{1}`, … from [args]. */
    fun format(key: String, vararg args: Any?): String {
        val raw = map[key] ?: return "<$key>"
        if (args.isEmpty()) return raw
        return PLACEHOLDER.replace(raw) { match ->
            val index = match.groupValues[1].toInt()
            // A placeholder index with no matching argument, or a null argument, keeps the literal
            // `{n}` text.
            args.getOrNull(index)?.toString() ?: match.value
        }
    }

    /** Pick the plural variant for [count] of [keyOne] vs [keyOther] and interpolate; [count] is appended as the last argument. */
    fun plural(keyOne: String, keyOther: String, count: Int, vararg args: Any?): String {
        // Only exactly 1 selects the singular key; 0 and negatives use the plural key.
        val key = if (count == 1) keyOne else keyOther
        // Count goes last, so with two extra args it fills `{2}`.
        return format(key, *args, count)
    }

    private companion object {
        val PLACEHOLDER = Regex("\\{(\\d+)}")
    }
}
