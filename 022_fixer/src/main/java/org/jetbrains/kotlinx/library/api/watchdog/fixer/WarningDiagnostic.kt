package org.jetbrains.kotlinx.library.api.watchdog.fixer

/**
 * Metadata for a warning diagnostic reported by an API watchdog check.
 */
public data class WarningDiagnostic(
    /** Primary diagnostic key, for example `EXHAUSTIVE_PUBLIC_API`. */
    val diagnostic: String,
    /** Path of the file the warning is reported in. */
    val filePath: String,
    /** Line number in [filePath]. */
    val line: Int,
    /**
     * Additional message fragments for the diagnostic; empty means no fragment.
     */
    val messageParameters: List<String> = emptyList(),
    /**
     * Extent of the source this warning is attached to, when known.
     */
    val sourceRange: DiagnosticSourceRange? = null,
)
