package org.jetbrains.kotlinx.library.api.watchdog.fixer

/** The fixed text of one file plus structured logs of what happened to it. */
internal class FileFixResult(
    val newText: String?,
    val applied: List<AppliedFix>,
    val skipped: List<SkippedDiagnostic>,
    val warnings: List<WarningDiagnostic> = emptyList(),
    /** The text edits for this file. */
    internal val edits: List<TextEdit> = emptyList(),
)
