/*
 * Holds a diagnostic left unfixed: its file, line, reason, message parameters and optional source
 * range.
 */
package org.jetbrains.kotlinx.library.api.watchdog.fixer

internal data class SkippedDiagnostic(
    val diagnostic: String,
    val filePath: String,
    val line: Int,
    val reason: String,
    val messageParameters: List<String> = emptyList(),
    val sourceRange: DiagnosticSourceRange? = null,
)
