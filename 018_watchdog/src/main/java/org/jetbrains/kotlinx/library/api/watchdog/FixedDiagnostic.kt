/*
 * Holds one fixed diagnostic: its name, optional annotation, line, path, message parameters and
 * optional source range.
 */
package org.jetbrains.kotlinx.library.api.watchdog

public class FixedDiagnostic(
    public val diagnostic: String,
    public val annotation: String?,
    override val line: String,
    override val path: String,
    public val messageParameters: List<String>,
    override val sourceRange: ApiWatchdogSourceRange?,
) : FixerLocation
