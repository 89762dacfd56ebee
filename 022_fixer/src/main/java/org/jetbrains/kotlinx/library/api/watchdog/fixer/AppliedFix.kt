package org.jetbrains.kotlinx.library.api.watchdog.fixer

/**
 * Record of a fix applied for a diagnostic.
 */
data class AppliedFix(
    /** Diagnostic identifier. */
    val diagnostic: String,
    val annotation: String?,
    val filePath: String,
    val line: Int,
    /** Diagnostic message parameters. */
    val messageParameters: List<String> = emptyList(),
    /** Source range of the diagnostic, if known. */
    val sourceRange: DiagnosticSourceRange? = null,
)
