/*
 * Holds one project's exemption report: its path and directory, applied and not-applied entries,
 * and source snippets keyed by location.
 */
package org.jetbrains.kotlinx.library.api.watchdog

@InternalWatchdogApi
public data class ApiWatchdogProjectReport(
    public val projectPath: String,
    public val projectDirectory: String,
    public val applied: List<AppliedExemptionReportEntry>,
    public val notApplied: List<NotAppliedExemptionReportEntry>,
    public val sourceSnippets: Map<String, ApiWatchdogSourceSnippet> = emptyMap(),
)
