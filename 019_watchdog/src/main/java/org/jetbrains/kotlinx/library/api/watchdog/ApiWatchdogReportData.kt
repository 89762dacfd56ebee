/*
 * Writes a project report to a tab-separated text file and reads it back into the same shape.
 * write emits a version line first, then project, directory, applied, notApplied and source lines,
 * escaping every field so tabs and line breaks inside values cannot split a record. read splits
 * each line on tabs, unescapes the fields and dispatches on the first one. read accepts versions 2
 * to 6, and the version decides the notApplied layout, so a version line must appear before any
 * notApplied line.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import java.io.File

@InternalWatchdogApi
public object ApiWatchdogReportData {
    /**
     * Version stamped by write; read still accepts the older layouts 2 to 5.
     */
    private const val VERSION = "6"

    public fun write(
        report: ApiWatchdogProjectReport,
        file: File,
    ) {
        // Creates missing parent directories so writeText can create the file at a fresh output
        // path.
        file.parentFile.mkdirs()
        val content = buildString {
            // Written first because read needs the version before it can parse any notApplied
            // line.
            appendLine("version\t$VERSION")
            appendLine("project\t${report.projectPath.escapeField()}")
            appendLine("directory\t${report.projectDirectory.escapeField()}")
            report.applied.forEach {
                appendLine("applied\t${it.annotation.escapeField()}\t${it.location.escapeField()}")
            }
            report.notApplied.forEach {
                // Field order: annotation, diagnostic, location, reason and severity, then four
                // range coordinates that are empty when there is no range, then the auto-fix flag
                // at index 10, then message parameters from index 11. This matches parameterStart
                // 11 in read.
                appendLine(
                    sequenceOf(
                        "notApplied",
                        it.annotation ?: "",
                        it.diagnostic,
                        it.location,
                        it.reason,
                        it.severity,
                        it.sourceRange?.startLine?.toString() ?: "",
                        it.sourceRange?.startColumn?.toString() ?: "",
                        it.sourceRange?.endLine?.toString() ?: "",
                        it.sourceRange?.endColumn?.toString() ?: "",
                        it.autoFixAvailable.toString(),
                        *it.messageParameters.toTypedArray(),
                    ).joinToString("\t") { value -> value.escapeField() },
                )
            }
            // Sorting by location gives the same line order for the same snippets, whatever order
            // the map iterates in.
            report.sourceSnippets.toSortedMap().forEach { (location, snippet) ->
                appendLine(
                    listOf("source", location, snippet.startLine.toString(), snippet.code)
                        .joinToString("\t") { it.escapeField() },
                )
            }
        }
        file.writeText(content)
    }

    public fun read(file: File): ApiWatchdogProjectReport {
        var projectPath: String? = null
        var projectDirectory: String? = null
        var version: String? = null
        val applied = mutableListOf<AppliedExemptionReportEntry>()
        val notApplied = mutableListOf<NotAppliedExemptionReportEntry>()
        // A linked map keeps snippets in file order, and a repeated location overwrites the
        // earlier snippet.
        val sourceSnippets = linkedMapOf<String, ApiWatchdogSourceSnippet>()

        file.readLines().forEachIndexed { index, line ->
            if (line.isBlank()) return@forEachIndexed
            // Splitting comes before unescaping because escaped tabs appear as a backslash and a
            // t, so only real tabs separate fields.
            val parts = line.split('\t').map { it.unescapeField() }
            when (parts.first()) {
                "version" -> {
                    require(parts.size == 2 && parts[1] in setOf("2", "3", "4", "5", "6")) {
                        "Unsupported API Watchdog report version in $file:${index + 1}. Use version 2, 3, 4, 5, or 6."
                    }
                    version = parts[1]
                }
                "project" -> {
                    require(parts.size == 2) { "Malformed project entry in $file:${index + 1}" }
                    projectPath = parts[1]
                }
                "directory" -> {
                    require(parts.size == 2) { "Malformed directory entry in $file:${index + 1}" }
                    projectDirectory = parts[1]
                }
                "applied" -> {
                    require(parts.size == 3) { "Malformed applied entry in $file:${index + 1}" }
                    applied += AppliedExemptionReportEntry(parts[1], parts[2])
                }
                "notApplied" -> {
                    requireNotNull(version) { "No version entry before notApplied in $file:${index + 1}. Add the version before report data." }
                    // Index where message parameters begin. Version 6 adds the auto-fix flag at
                    // 10, version 5 has range coordinates at 6 to 9, and versions 2 to 4 have
                    // neither, so their parameters follow severity at 6.
                    val parameterStart = when (version) {
                        "6" -> 11
                        "5" -> 10
                        else -> 6
                    }
                    // Ensures every fixed field exists, which for version 6 includes parts[10];
                    // any extra fields become message parameters.
                    require(parts.size >= parameterStart) { "Malformed not-applied entry in $file:${index + 1}" }
                    val sourceRange =
                        if (parameterStart >= 10) {
                            val coordinates = parts.subList(6, 10)
                            // Four empty coordinates mean there was no range, while a mix of empty
                            // and filled coordinates fails the parse below.
                            if (coordinates.all { it.isEmpty() }) {
                                null
                            } else {
                                val message = "Invalid source range in $file:${index + 1}. Use four positive coordinates with the end at or after the start."
                                val (startLine, startColumn, endLine, endColumn) = coordinates.map {
                                    it.toIntOrNull()?.takeIf { value -> value > 0 } ?: throw IllegalArgumentException(message)
                                }
                                ApiWatchdogSourceRange(startLine, startColumn, endLine, endColumn).also {
                                    // For example, 3:5 to 3:5 passes and 3:5 to 3:4 fails, while
                                    // 2:9 to 3:1 passes because columns are compared only on the
                                    // same line.
                                    require(it.endLine > it.startLine || it.endLine == it.startLine && it.endColumn >= it.startColumn) { message }
                                }
                            }
                        } else {
                            null
                        }
                    val autoFixAvailable = if (version == "6") {
                        parts[10].toBooleanStrictOrNull()
                            ?: throw IllegalArgumentException("Invalid auto-fix flag in $file:${index + 1}. Use true or false.")
                    } else {
                        // Older versions store no flag, so it is derived: true when an annotation
                        // is present or the diagnostic is UNDOCUMENTED_PUBLIC_API.
                        parts[1].isNotEmpty() || parts[2] == "UNDOCUMENTED_PUBLIC_API"
                    }
                    // An empty annotation field becomes null again, which reverses the empty
                    // string write uses for a missing annotation.
                    notApplied += NotAppliedExemptionReportEntry(
                        annotation = parts[1].ifEmpty { null },
                        diagnostic = parts[2],
                        location = parts[3],
                        reason = parts[4],
                        severity = parts[5],
                        messageParameters = parts.drop(parameterStart),
                        sourceRange = sourceRange,
                        autoFixAvailable = autoFixAvailable,
                    )
                }
                "source" -> {
                    require(parts.size == 4) { "Malformed source entry in $file:${index + 1}" }
                    val startLine = parts[2].toIntOrNull()
                        ?.takeIf { it > 0 }
                        ?: throw IllegalArgumentException("Invalid source line in $file:${index + 1}. Use a positive integer.")
                    sourceSnippets[parts[1]] = ApiWatchdogSourceSnippet(startLine, parts[3])
                }
                else -> error("Unknown API Watchdog report entry in $file:${index + 1}")
            }
        }
        // Checked again after the loop because a file with no notApplied lines never reaches the
        // check inside it.
        requireNotNull(version) { "No version entry in $file. Add a supported version before report data." }
        return ApiWatchdogProjectReport(
            projectPath = requireNotNull(projectPath) { "No project entry in $file" },
            projectDirectory = requireNotNull(projectDirectory) { "No directory entry in $file" },
            applied = applied,
            notApplied = notApplied,
            sourceSnippets = sourceSnippets,
        )
    }

    /**
     * The backslash is escaped too, so unescapeField can tell a literal backslash from an escape
     * prefix. For example, a tab becomes a backslash and a t, and one backslash becomes two.
     */
    private fun String.escapeField(): String = buildString(length) {
        for (character in this@escapeField) {
            when (character) {
                '\\' -> append("\\\\")
                '\t' -> append("\\t")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                else -> append(character)
            }
        }
    }

    private fun String.unescapeField(): String = buildString(length) {
        var index = 0
        while (index < this@unescapeField.length) {
            val character = this@unescapeField[index]
            // A backslash as the last character has nothing after it and is kept as is. An unknown
            // pair such as a backslash and an x yields just the x.
            if (character == '\\' && index + 1 < this@unescapeField.length) {
                // The pre-increment consumes the escaped character, so the index++ below moves
                // past the whole pair.
                when (this@unescapeField[++index]) {
                    '\\' -> append('\\')
                    't' -> append('\t')
                    'n' -> append('\n')
                    'r' -> append('\r')
                    else -> append(this@unescapeField[index])
                }
            } else {
                append(character)
            }
            index++
        }
    }
}
