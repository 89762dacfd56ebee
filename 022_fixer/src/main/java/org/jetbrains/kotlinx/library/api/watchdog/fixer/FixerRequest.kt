/*
 * Reads a fixer request file of key=value lines into report and source paths, per-diagnostic
 * severities, an update flag and a response path. parse first groups every value under its key, so
 * repeatable keys become lists, then requires updateSources and responseFile exactly once. fixes
 * then checks a diagnostic against the parsed severity map.
 */
package org.jetbrains.kotlinx.library.api.watchdog.fixer

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

internal class FixerRequest(
    val reportFiles: List<Path>,
    val sourceFiles: List<Path>,
    val diagnosticSeverities: Map<String, String>,
    val updateSources: Boolean,
    val responseFile: Path,
) {
    companion object {
        // Reads "key=value" lines; keys may repeat and blank lines are skipped.
        fun parse(file: Path): FixerRequest {
            val values = mutableMapOf<String, MutableList<String>>()

            Files.readAllLines(file).forEach { line ->
                if (line.isNotBlank()) {
                    val key = line.substringBefore('=')
                    // Without '=', substringBefore returns the whole line, so key equals line and
                    // the line is rejected; '=x' passes with an empty key.
                    require(key != line) { "Malformed fixer request line: '$line'" }
                    values.getOrPut(key, ::mutableListOf).add(line.substring(key.length + 1))
                }
            }

            return FixerRequest(
                reportFiles = values["reportFile"].orEmpty().map(Paths::get),
                sourceFiles = values["sourceFile"].orEmpty().map(Paths::get),
                diagnosticSeverities =
                    values["diagnosticSeverity"].orEmpty().associate { entry ->
                        val separator = entry.lastIndexOf(':')
                        // Splitting at the last colon lets keys contain colons: 'a:b:warning' maps
                        // 'a:b' to 'warning', while ':x' and 'x:' fail; a repeated key keeps its
                        // last severity.
                        require(separator in 1 until entry.lastIndex) {
                            "Malformed 'diagnosticSeverity' entry in the fixer request: '$entry'"
                        }
                        entry.substring(0, separator) to entry.substring(separator + 1)
                    },
                updateSources = parseSingle(values, "updateSources").toBooleanStrict(),
                responseFile = Paths.get(parseSingle(values, "responseFile")),
            )
        }

        /**
         * Both a missing and a repeated key make singleOrNull return null and fail.
         */
        private fun parseSingle(
            values: Map<String, List<String>>,
            key: String,
        ): String = requireNotNull(values[key]?.singleOrNull()) { "Expected exactly one '$key' entry in the fixer request" }

        const val REPORT_FILE = "reportFile"
        const val SOURCE_FILE = "sourceFile"
        const val DIAGNOSTIC_SEVERITY = "diagnosticSeverity"
        const val UPDATE_SOURCES = "updateSources"
        const val RESPONSE_FILE = "responseFile"
        const val ERROR_SEVERITY = "error"
    }

    // REDUNDANT_EXEMPTION is always fixed; other diagnostics only when their severity is error (the default).
    fun fixes(diagnostic: String): Boolean = diagnostic == "REDUNDANT_EXEMPTION" || diagnosticSeverities[diagnostic] ?: ERROR_SEVERITY == ERROR_SEVERITY
}
