/*
 * A diagnostic from the fixer response's skipped list, carrying its reason, message parameters and
 * source location.
 */
package org.jetbrains.kotlinx.library.api.watchdog

internal class SkippedDiagnostic(
    val diagnostic: String,
    val annotation: String?,
    override val line: String,
    override val path: String,
    val reason: String,
    val messageParameters: List<String>,
    override val sourceRange: ApiWatchdogSourceRange?,
) : FixerLocation
