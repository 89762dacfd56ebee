package org.jetbrains.kotlinx.library.api.watchdog.fixer

// Resolves backslash escapes: \n, \r and \t become control characters, any other escaped character is taken literally.
internal fun String.unescapeField(): String {
    val result = StringBuilder()
    var i = 0
    while (i < this.length) {
        when {
            // A backslash that is the final character has nothing to escape, so it is copied as is
            // rather than read past the end.
            this[i] != '\\' || i + 1 == this.length -> result.append(this[i++])
            else -> {
                result.append(
                    when (this[i + 1]) {
                        'n' -> '\n'
                        'r' -> '\r'
                        't' -> '\t'
                        else -> this[i + 1]
                    },
                )
                // Skips both the backslash and the escaped character.
                i += 2
            }
        }
    }

    return result.toString()
}
