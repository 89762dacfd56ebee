/*
 * Turns one project's fixer response into an API watchdog report and writes it out. write maps
 * applied exemptions, still-applicable fixes, skipped diagnostics and warnings into report
 * entries. Each non-applied entry gets a lowercase severity looked up by diagnostic name. Source
 * snippets built by sourceSnippets are attached to the report. The report data file is always
 * written; HTML and SARIF reports are written only when their files are given, each followed by a
 * lifecycle log line with the file's URI.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import java.io.File
import java.io.IOException
import java.util.Locale
import org.gradle.api.logging.Logger

internal object ProjectReportWriter {
    /**
     * Used as the reason of every warning entry, whatever its diagnostic.
     */
    const val WARNING_REASON = "exemptExistingApi exempts errors only."

    fun write(
        response: FixerResponse,
        sourcesUpdated: Boolean,
        severities: Map<String, WatchdogSeverity>,
        projectPath: String,
        projectDirectory: File,
        projectDirectoryFromRoot: String,
        ideLinks: ApiWatchdogIdeLinks?,
        htmlFile: File?,
        sarifFile: File?,
        reportDataFile: File,
        logger: Logger,
    ) {
        val applied = response.exemptions.map { exemption ->
            AppliedExemptionReportEntry(
                exemption.annotation,
                exemption.location(projectDirectory),
            )
        }
        // When sourcesUpdated is true the fixes contribute no entries; otherwise each fix becomes
        // an entry marked applicable.
        val applicable = if (sourcesUpdated) {
            emptyList()
        } else {
            response.fixed.map { fix ->
                NotAppliedExemptionReportEntry(
                    annotation = fix.annotation,
                    diagnostic = fix.diagnostic,
                    location = fix.location(projectDirectory),
                    reason = when {
                        // No annotation gives the KDoc text, a REDUNDANT_EXEMPTION diagnostic
                        // gives the removal text, and anything else gets an empty string.
                        fix.annotation == null -> "exemptExistingApi can add a placeholder KDoc."
                        fix.diagnostic == "REDUNDANT_EXEMPTION" -> "exemptExistingApi can remove it."
                        else -> ""
                    },
                    severity = severityOf(severities, fix.diagnostic),
                    messageParameters = fix.messageParameters,
                    sourceRange = fix.sourceRange,
                    isApplicable = true,
                )
            }
        }
        val skipped = response.skipped.map { skipped ->
            NotAppliedExemptionReportEntry(
                annotation = skipped.annotation,
                diagnostic = skipped.diagnostic,
                location = skipped.location(projectDirectory),
                reason = skipped.reason,
                severity = severityOf(severities, skipped.diagnostic),
                messageParameters = skipped.messageParameters,
                sourceRange = skipped.sourceRange,
            )
        }
        // A warning counts as applicable only if it carries an annotation or its diagnostic is
        // UNDOCUMENTED_PUBLIC_API.
        val warnings = response.warnings.map { warning ->
            NotAppliedExemptionReportEntry(
                annotation = warning.annotation,
                diagnostic = warning.diagnostic,
                location = warning.location(projectDirectory),
                reason = WARNING_REASON,
                severity = severityOf(severities, warning.diagnostic),
                messageParameters = warning.messageParameters,
                sourceRange = warning.sourceRange,
                isApplicable = warning.annotation != null ||
                    warning.diagnostic == "UNDOCUMENTED_PUBLIC_API",
            )
        }
        // Non-applied entries are listed as applicable fixes first, then skipped diagnostics, then
        // warnings.
        val report = ApiWatchdogProjectReport(
            projectPath = projectPath,
            projectDirectory = projectDirectoryFromRoot,
            exemptions = applied,
            notAppliedExemptions = applicable + skipped + warnings,
            sourceSnippets = sourceSnippets(
                response = response,
                projectDirectory = projectDirectory,
            ),
        )
        ApiWatchdogReportData.write(report, reportDataFile)
        if (htmlFile != null) {
            ApiWatchdogHtmlReport.write(
                projects = listOf(report),
                outputFile = htmlFile,
                openSourcesViaUrl = false,
                ideLinks = ideLinks,
            )
            logger.lifecycle("API Watchdog report: ${htmlFile.toPath().toUri()}")
        }
        if (sarifFile != null) {
            ApiWatchdogSarifReport.write(
                projects = listOf(report),
                outputFile = sarifFile,
            )
            logger.lifecycle("API Watchdog SARIF report: ${sarifFile.toPath().toUri()}")
        }
    }

    private fun sourceSnippets(
        response: FixerResponse,
        projectDirectory: File,
    ): Map<String, ApiWatchdogSourceSnippet> {
        // Caches each file's lines by path, so a file shared by several locations is read once.
        val sourcesByPath = mutableMapOf<String, List<String>>()
        // Diagnostics from all four lists are grouped by location; the first of each group
        // supplies the anchor line and the file path.
        return (response.exemptions + response.fixed + response.skipped + response.warnings)
            .groupBy { it.location(projectDirectory) }
            .mapNotNull { (location, diagnostics) ->
                val diagnostic = diagnostics.first()
                // A line that is not an integer yields no snippet for that location.
                val line = diagnostic.line.toIntOrNull() ?: return@mapNotNull null
                val sources = sourcesByPath.getOrPut(diagnostic.path) {
                    try {
                        File(diagnostic.path).readLines()
                    } catch (e: IOException) {
                        // An unreadable file is cached as empty, so the range check below drops
                        // every location in it.
                        emptyList()
                    }
                }
                if (line !in 1..sources.size) return@mapNotNull null
                // The snippet spans every range in the group; a diagnostic without a range counts
                // as just the anchor line.
                val firstLine = diagnostics.minOf { it.sourceRange?.startLine ?: line }
                val lastLine = diagnostics.maxOf { diagnostic ->
                    // A range ending at column 1 does not cover its last line.
                    diagnostic.sourceRange?.let { range ->
                        range.endLine - if (range.endColumn == 1) 1 else 0
                    } ?: line
                }
                val firstIndex = (firstLine - 4).coerceIn(0, sources.lastIndex)
                val lastIndex = (lastLine + 3).coerceIn(firstIndex + 1, sources.size)
                // firstIndex is zero-based, so the snippet's first line is stored one-based.
                location to ApiWatchdogSourceSnippet(
                    firstLine = firstIndex + 1,
                    text = sources.subList(firstIndex, lastIndex).joinToString("\n"),
                )
            }
            .toMap()
    }

    /**
     * Diagnostics missing from the map count as ERROR; the enum name is lowercased with
     * Locale.ROOT, so ERROR becomes "error" regardless of the default locale.
     */
    private fun severityOf(
        severities: Map<String, WatchdogSeverity>,
        diagnostic: String,
    ): String =
        (severities[diagnostic] ?: WatchdogSeverity.ERROR)
            .name
            .lowercase(Locale.ROOT)
}
