/*
 * Parses tab-separated fixer response lines into checked field lists and optional source ranges,
 * and formats locations as a relative path and line. Each field is unescaped only after splitting
 * on tabs, so an escaped tab inside a field never splits that field.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import java.io.File

internal fun String.responseFields(kind: String, minimumSize: Int): List<String> {
    val fields = split('\t').map(String::unescapeFixerNewlines)
    require(fields.size >= minimumSize) { "A '$kind' entry needs at least $minimumSize fields." }
    return fields
}

internal fun List<String>.sourceRange(start: Int): ApiWatchdogSourceRange? {
    // Callers pass start 4 with at least 8 fields, or start 5 with at least 9 fields, so these
    // four indexes always exist.
    val coordinates = subList(start, start + 4)
    // Four empty coordinates mean no range. A partly filled set such as "3", "", "5", "1" fails
    // the check below.
    if (coordinates.all(String::isEmpty)) return null
    require(coordinates.none(String::isEmpty)) { "A source range needs four coordinates." }
    return ApiWatchdogSourceRange(
        startLine = coordinates[0].toInt(),
        startColumn = coordinates[1].toInt(),
        endLine = coordinates[2].toInt(),
        endColumn = coordinates[3].toInt(),
    )
}

/**
 * A path outside projectDirectory stays as it is, because of relativeToOrSelf.
 */
public fun FixerLocation.location(projectDirectory: File): String =
    "${File(path).relativeToOrSelf(projectDirectory).path}:$line"

/**
 * Reverses the backslash escaping of newlines, carriage returns and tabs in fixer response fields.
 */
public fun String.unescapeFixerNewlines(): String {
    val result = StringBuilder(length)
    var index = 0
    while (index < length) {
        val character = this[index]
        // A lone trailing backslash is kept as is. An unknown escape keeps only the escaped
        // character, so a double backslash becomes one backslash.
        if (character == '\\' && index + 1 < length) {
            index++
            result.append(
                when (this[index]) {
                    'n' -> '\n'
                    'r' -> '\r'
                    't' -> '\t'
                    else -> this[index]
                },
            )
        } else {
            result.append(character)
        }
        index++
    }
    return result.toString()
}
