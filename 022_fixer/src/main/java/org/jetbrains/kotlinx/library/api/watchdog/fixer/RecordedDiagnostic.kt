/*
 * Reads diagnostic report files into records, one per non-blank tab-separated line. Records that
 * match in everything but their message parameters are merged, and the first one read is kept.
 */
package org.jetbrains.kotlinx.library.api.watchdog.fixer

import java.nio.file.Files
import java.nio.file.Path

internal data class RecordedDiagnostic(
    val name: String,
    val filePath: String,
    val startOffset: Int,
    val endOffset: Int,
    val messageParameters: List<String> = emptyList(),
    val reportedStartOffset: Int? = null,
    val reportedEndOffset: Int? = null,
) {
    companion object {
        /**
         * Paths that are not regular files are skipped. Fields are read in order: name, path,
         * start, end, then an optional reported start and reported end. Every field from the
         * seventh onward is a message parameter, passed through unescapeField.
         */
        fun parseReports(reportFiles: List<Path>): List<RecordedDiagnostic> = reportFiles
            .asSequence()
            .filter(Files::isRegularFile)
            .flatMap { reportFile -> Files.readAllLines(reportFile).asSequence() }
            .filter(String::isNotBlank)
            .map { line ->
                val fields = line.split('\t')
                // A line with fewer than four fields throws IllegalArgumentException, and an
                // offset that is not a number throws NumberFormatException from toInt.
                require(fields.size >= 4) { "Malformed diagnostics report line: '$line'" }
                RecordedDiagnostic(
                    name = fields[0],
                    filePath = fields[1],
                    startOffset = fields[2].toInt(),
                    endOffset = fields[3].toInt(),
                    messageParameters = fields.drop(6).map(String::unescapeField),
                    reportedStartOffset = fields.getOrNull(4)?.toInt(),
                    reportedEndOffset = fields.getOrNull(5)?.toInt(),
                )
            }
            .distinctBy { diagnostic -> diagnostic.copy(messageParameters = emptyList()) }
            .toList()
    }
}
