/*
 * A fixer warning diagnostic with its optional annotation, message parameters and source location,
 * but no reason.
 */
package org.jetbrains.kotlinx.library.api.watchdog

internal class WarningDiagnostic(
    val diagnostic: String,
    val annotation: String?,
    override val line: String,
    override val path: String,
    val messageParameters: List<String>,
    override val sourceRange: ApiWatchdogSourceRange?,
) : FixerLocation
