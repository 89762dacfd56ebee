/*
 * Builds one self-contained HTML page from per-project Watchdog reports, with its stylesheet,
 * syntax highlighter, script and favicon inlined from classpath resources. `write` turns applied
 * annotations and not-applied diagnostics into `Finding` rows, then emits totals, filter controls
 * and two sections in that order. Each section groups findings by diagnostic list and annotation,
 * and renders every finding with a heading, a location with an optional IDE link, a status and a
 * source snippet. Line numbers and character ranges go into data attributes for the embedded
 * scripts. `ideProject` separately resolves the IDE project name as a Gradle provider.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import java.io.File
import java.net.URLEncoder
import java.util.Base64

import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/**
 * Self-contained HTML representation of the Watchdog report data.
 */
@InternalWatchdogApi
public object ApiWatchdogHtmlReport {
    /**
     * Each resource is read once, on the first `write` that touches it, and `resource` throws if
     * the file is missing from the classpath.
     */
    private val stylesheet: String by lazy { resource("report.css") }
    private val highlighter: String by lazy { resource("prism-kotlin.js") }
    private val reportScript: String by lazy { resource("report.js") }
    /**
     * Base64 of the SVG's UTF-8 bytes, so it can be embedded as the data URI of the icon link.
     */
    private val favicon: String by lazy {
        Base64.getEncoder().encodeToString(resource("favicon.svg").toByteArray(Charsets.UTF_8))
    }

    /**
     * A not-applied entry with this diagnostic marks the matching applied annotation as redundant;
     * the entry itself still appears in the not-applied list too.
     */
    private const val REDUNDANT_EXEMPTION = "REDUNDANT_EXEMPTION"

    /** Writes the report to [output] and creates its parent directory. */
    public fun write(
        reports: List<ApiWatchdogProjectReport>,
        output: File,
        aggregate: Boolean,
        ideLinks: ApiWatchdogIdeLinks? = null,
    ) {
        // Sorting by project path fixes the order of the project filter options and of findings
        // within a group.
        val sortedReports = reports.sortedBy(ApiWatchdogProjectReport::projectPath)
        // Set of (location, annotation) pairs built from this report only, so a redundancy flag
        // never crosses projects.
        val applied = sortedReports.flatMap { report ->
            val redundantLocations = report.notApplied
                .filter { it.diagnostic == REDUNDANT_EXEMPTION && it.annotation != null }
                .mapTo(hashSetOf()) { it.location to it.annotation }
            report.applied.map { entry ->
                val diagnostics = WatchdogCheckDescriptions.diagnosticsByAnnotation[entry.annotation] ?: listOf("unknown")
                if ((entry.location to entry.annotation) in redundantLocations) {
                    // The extended diagnostic list changes the grouping key: if annotation A maps
                    // to [X], a redundant use groups under [X, REDUNDANT_EXEMPTION], apart from
                    // ordinary uses of A.
                    Finding(
                        report,
                        entry.location,
                        diagnostics + REDUNDANT_EXEMPTION,
                        entry.annotation,
                        redundant = true,
                    )
                } else {
                    Finding(report, entry.location, diagnostics, entry.annotation)
                }
            }
        }
        // Used both for the totals line and to decide whether the redundant count is shown at all.
        val redundantCount = applied.count(Finding::redundant)
        // An entry without its own annotation borrows the first map key whose diagnostics contain
        // it, so map order decides ties; if none match it stays null and shows as "No exemption
        // annotation".
        val notApplied = sortedReports.flatMap { report ->
            report.notApplied.map { entry ->
                val annotation = entry.annotation
                    ?: WatchdogCheckDescriptions.diagnosticsByAnnotation.entries
                        .firstOrNull { entry.diagnostic in it.value }?.key
                Finding(report, entry.location, listOf(entry.diagnostic), annotation, entry)
            }
        }
        // A bare file name has no parent, so nothing is created in that case.
        output.parentFile?.mkdirs()
        output.writeText(buildString {
            appendLine("<!doctype html>")
            appendLine("""<html lang="en"><head><meta charset="utf-8">""")
            appendLine("""<meta name="viewport" content="width=device-width, initial-scale=1">""")
            appendLine("<title>API Watchdog report</title>")
            appendLine("""<link rel="icon" type="image/svg+xml" href="data:image/svg+xml;base64,$favicon">""")
            appendLine("<style>$stylesheet</style>")
            appendLine("</head><body><main>")
            appendLine("<h1>API Watchdog report</h1>")
            // With no or several reports in non-aggregate mode, `singleOrNull` gives null and the
            // scope reads just "Project ".
            val scope = if (aggregate) {
                "Aggregate report for ${countLabel(sortedReports.size, "project")}"
            } else {
                "Project ${sortedReports.singleOrNull()?.projectPath.orEmpty()}"
            }
            appendLine("""<p class="scope">${scope.escapeHtml()}</p>""")
            appendLine("""<ul class="totals">""")
            appendLine("""<li><a href="#not-applied">${notApplied.size} not applied</a></li>""")
            // Error and warning counts cover not-applied findings only; a severity other than
            // these two exact strings is counted in neither.
            appendLine("<li>${countLabel(notApplied.count { it.diagnostic?.severity == "error" }, "error")}</li>")
            appendLine("<li>${countLabel(notApplied.count { it.diagnostic?.severity == "warning" }, "warning")}</li>")
            appendLine("""<li><a href="#applied">${countLabel(applied.size, "applied annotation")}</a></li>""")
            if (redundantCount > 0) appendLine(
                "<li>${countLabel(redundantCount, "redundant annotation")}</li>",
            )
            appendLine("</ul>")
            // Controls appear only when there is something to filter; the project list stays empty
            // outside aggregate mode, and `appendControls` shows it only for more than one
            // project.
            if (applied.isNotEmpty() || notApplied.isNotEmpty()) {
                val findings = applied + notApplied
                appendControls(
                    findings = findings,
                    projects = if (aggregate) sortedReports.map(ApiWatchdogProjectReport::projectPath) else emptyList(),
                    ideLinks = ideLinks,
                )
            }
            appendSection(
                id = "not-applied",
                title = "Not applied",
                emptyText = "No diagnostics without an exemption.",
                findings = notApplied,
                aggregate = aggregate,
                ideLinks = ideLinks,
            )
            appendSection(
                id = "applied",
                title = "Applied annotations",
                emptyText = "No Watchdog @Intentionally* annotations found.",
                findings = applied,
                aggregate = aggregate,
                ideLinks = ideLinks,
            )
            val version = "0.3.0-dev-100"
            append("</main><footer><a href=\"")
                .append("https://kotlin.github.io/Library-API-Watchdog/".escapeHtml())
                .appendLine("\">Library API Watchdog</a> ")
                .appendLine("${version.escapeHtml()}</footer>")
            // Setting `Prism.manual` before the highlighter loads stops Prism from highlighting
            // the page on its own.
            appendLine("<script>window.Prism = {manual: true};\n$highlighter</script>")
            appendLine("<script>$reportScript</script>")
            appendLine("</body></html>")
        })
    }

    /**
     * One report row; `diagnostic` is non-null exactly for findings built from not-applied
     * entries, which is how `appendSection` picks the status shown.
     */
    private class Finding(
        val report: ApiWatchdogProjectReport,
        val location: String,
        val diagnostics: List<String>,
        /** Null means that this source location is not exempted. */
        val annotation: String?,
        /** Null means that this source location is an applied Watchdog annotation. */
        val diagnostic: NotAppliedExemptionReportEntry? = null,
        val redundant: Boolean = false,
    ) {
        /**
         * Display title, also the first sort key for groups in `appendSection`.
         */
        val title: String = diagnostics.joinToString(", ") { diagnosticTitle(it) }
        val line: Int? = location.lineNumber()
        val sourcePath: String = if (line == null) location else location.substringBeforeLast(':')
    }

    private fun StringBuilder.appendControls(
        findings: List<Finding>,
        projects: List<String>,
        ideLinks: ApiWatchdogIdeLinks?,
    ) {
        // The container is emitted with `hidden`, appended after the optional IDE attributes.
        append("""<div class="report-controls"""")
        if (ideLinks != null) {
            append(""" data-ide-project="${ideLinks.project.name.escapeHtml()}"""")
            append(""" data-ide-root="${ideLinks.project.rootDirectory.escapeHtml()}"""")
            // Toolbox mode with exactly one tag preselects it, with zero or several no default is
            // written, and outside toolbox mode the target is always "idea-url".
            val defaultTool = if (ideLinks.toolbox) ideLinks.tags.singleOrNull() else "idea-url"
            if (defaultTool != null) append(""" data-ide-target="${defaultTool.escapeHtml()}"""")
        }
        appendLine(" hidden>")
        appendLine("""<label>View <select id="view-mode"><option value="diagnostic">By diagnostic</option><option value="directory">Directory tree</option></select></label>""")
        appendLine("""<label>Diagnostic <select id="diagnostic-filter"><option value="">All diagnostics</option>""")
        // Option values use the same `filterKey` form as the `data-diagnostics` tokens, so each
        // option matches groups and findings; options are ordered by display title.
        findings.flatMap(Finding::diagnostics).distinct().sortedBy { diagnosticTitle(it) }.forEach {
            appendLine("""<option value="${it.filterKey().escapeHtml()}">${diagnosticTitle(it).escapeHtml()}</option>""")
        }
        appendLine("</select></label>")
        if (projects.size > 1) {
            appendLine("""<label>Project <select id="project-filter"><option value="">All projects</option>""")
            for (project in projects) {
                appendLine("""<option value="${project.escapeHtml()}">${project.escapeHtml()}</option>""")
            }
            appendLine("</select></label>")
        }
        appendLine("""<button type="button" id="reset-filter" disabled>Reset filter</button>""")
        appendLine("""<output id="filter-summary" aria-live="polite"></output>""")
        if (ideLinks != null && ideLinks.toolbox && ideLinks.tags.size > 1) {
            append("""<label class="ide-target">Open in <select id="ide-target">""")
            for (tag in ideLinks.tags) {
                // Tags not in `SUPPORTED_TAGS` are shown under their raw tag text.
                val name = ApiWatchdogIdeLinks.SUPPORTED_TAGS[tag] ?: tag
                append("""<option value="${tag.escapeHtml()}">${name.escapeHtml()}</option>""")
            }
            appendLine("</select></label>")
        }
        appendLine("</div>")
    }

    private fun StringBuilder.appendSection(
        id: String,
        title: String,
        emptyText: String,
        findings: List<Finding>,
        aggregate: Boolean,
        ideLinks: ApiWatchdogIdeLinks?,
    ) {
        // `id`, `title` and `emptyText` are inserted unescaped and come only from the literals in
        // `write`.
        appendLine("""<section class="report-section" data-view="diagnostic" aria-labelledby="$id">""")
        appendLine("""<h2 id="$id">$title</h2>""")
        if (findings.isEmpty()) {
            appendLine("""<p class="empty">$emptyText</p></section>""")
            return
        }
        appendLine("""<div class="diagnostic-groups">""")
        // Findings with the same diagnostic list and annotation form one collapsible group. Groups
        // sort by the first finding's title, then by annotation, with null first under
        // `compareBy`.
        for ((_, entries) in findings.groupBy { it.diagnostics to it.annotation }
            .entries.sortedWith(compareBy({ it.value.first().title }, { it.value.first().annotation }))) {
            val first = entries.first()
            // `filterKey` encodes spaces as %20, so splitting this attribute on spaces recovers
            // each diagnostic intact.
            val diagnostics = first.diagnostics.joinToString(" ") { it.filterKey().escapeHtml() }
            val annotation = first.annotation.orEmpty().escapeHtml()
            appendLine("""<details class="diagnostic-group" data-diagnostics="$diagnostics" data-annotation="$annotation" open><summary>""")
            appendFindingHeading(first)
            appendLine("""<span class="group-count">(${entries.size})</span></summary>""")
            appendLine("""<ul class="findings">""")
            // Location is compared as text, so "A.kt:10" sorts before "A.kt:9".
            for (finding in entries.sortedWith(compareBy({ it.report.projectPath }, { it.location }))) {
                // In aggregate mode the project directory is prefixed: "lib" plus "src/A.kt" gives
                // "lib/src/A.kt". Empty parts are dropped and backslashes become slashes.
                val path = listOf(
                    if (aggregate) finding.report.projectDirectory else "",
                    finding.sourcePath,
                ).filter(String::isNotEmpty).joinToString("/").replace('\\', '/')
                // Zero stands for "no line" in the data attribute.
                val line = finding.line ?: 0
                val project = if (aggregate) """ data-project="${finding.report.projectPath.escapeHtml()}"""" else ""
                appendLine(
                    """<li class="finding" data-diagnostics="${finding.diagnostics.joinToString(" ") { it.filterKey().escapeHtml() }}" data-path="${path.escapeHtml()}" data-line="$line"$project>""",
                )
                appendLine("""<div class="finding-heading">""")
                appendFindingHeading(finding)
                appendLine("</div>")
                appendLocation(finding, aggregate, ideLinks)
                val diagnostic = finding.diagnostic
                // Applied findings have no severity and only show whether the annotation is
                // redundant.
                if (diagnostic == null) {
                    val (className, label) = if (finding.redundant) {
                        "redundant" to "Redundant"
                    } else {
                        "applied" to "Applied"
                    }
                    appendLine("""<p class="check"><span class="fix-status $className">$label</span></p>""")
                } else {
                    // Any severity other than "warning" gets the error style, while the label
                    // still shows the raw severity text.
                    val severityClass = if (diagnostic.severity == "warning") "warning" else "error"
                    appendLine("""<p class="check"><span class="severity $severityClass">${diagnostic.severity.escapeHtml()}</span> """ +
                            """<span class="fix-status ${if (diagnostic.autoFixAvailable) "not-fixed" else "unfixable"}">""" +
                            "${if (diagnostic.autoFixAvailable) "Wasn't auto-fixed" else "Can't be auto-fixed"}</span></p>")
                    // The renderer may return null, in which case no message block is emitted.
                    DiagnosticMessageHtml.render(diagnostic)?.let { message ->
                        appendLine("""<details class="diagnostic-message"><summary>Diagnostic message</summary>$message</details>""")
                    }
                    if (diagnostic.reason.isNotEmpty()) {
                        appendLine("""<p class="reason">${diagnostic.reason.escapeHtml()}</p>""")
                    }
                }
                // Severity is normalized to "warning" or "error" as above, and is null for applied
                // findings, which leaves `data-severity` off.
                appendSource(
                    report = finding.report,
                    location = finding.location,
                    sourceRange = diagnostic?.sourceRange,
                    severity = diagnostic?.severity?.let { if (it == "warning") "warning" else "error" },
                )
                appendLine("</li>")
            }
            appendLine("</ul></details>")
        }
        // Empty, hidden containers for the directory view and for the no-match message.
        appendLine("</div><div class=\"directory-tree\" hidden></div>")
        appendLine("""<p class="filter-empty" hidden>No findings match the filters.</p></section>""")
    }

    private fun StringBuilder.appendFindingHeading(finding: Finding) {
        append("""<span class="group-title">""")
        finding.diagnostics.forEachIndexed { index, diagnostic ->
            if (index > 0) append(", ")
            // Checks with a known description get a title linked to their docs; others fall back
            // to plain text from `diagnosticTitle`.
            val description = WatchdogCheckDescriptions.checks[diagnostic]
            if (description == null) {
                append(diagnosticTitle(diagnostic).escapeHtml())
            } else {
                append("""<a href="${description.docsUrl.escapeHtml()}">${description.title.escapeHtml()}</a>""")
            }
        }
        appendLine("</span>")
        if (finding.annotation == null) {
            appendLine("""<span class="group-annotation">No exemption annotation</span>""")
        } else {
            appendLine("""<code class="group-annotation">@${finding.annotation.escapeHtml()}</code>""")
        }
    }

    private fun StringBuilder.appendLocation(finding: Finding, aggregate: Boolean, ideLinks: ApiWatchdogIdeLinks?) {
        if (aggregate) {
            appendLine("""<p class="project">Project <code>${finding.report.projectPath.escapeHtml()}</code></p>""")
        }
        append("""<p class="location"><code>${finding.location.escapeHtml()}</code>""")
        // The IDE path is computed only when IDE links are configured; otherwise no link is
        // emitted.
        val path = if (ideLinks == null) null else idePath(finding)
        if (path != null) {
            // A range is used only if its start is positive; otherwise the line falls back to the
            // location suffix, then 0, and the column is 0.
            val range = finding.diagnostic?.sourceRange
                ?.takeIf { it.startLine >= 1 && it.startColumn >= 1 }
            val line = range?.startLine ?: finding.line ?: 0
            append(""" <a class="open-in-ide" data-ide-path="${path.escapeHtml()}" data-ide-line="$line" """)
            append("""data-ide-column="${range?.startColumn ?: 0}" hidden>Open in IDE</a>""")
        }
        appendLine("</p>")
    }

    /**
     * Returns null when there is no source path. It also returns null when the normalized path
     * still contains a colon, such as a drive-letter prefix, so no link is rendered for it.
     */
    private fun idePath(finding: Finding): String? {
        if (finding.sourcePath.isEmpty()) return null
        val path = listOf(finding.report.projectDirectory, finding.sourcePath)
            .filter(String::isNotEmpty)
            .joinToString("/")
            .replace('\\', '/')
        val normalized = normalizePath(path)
        return normalized.takeUnless { ':' in it }
    }

    /**
     * Drops empty and "." segments, and lets ".." remove the previous segment unless there is none
     * or it is itself "..". For example, "a/./b/../c" becomes "a/c" while "../x" stays "../x"; a
     * leading slash is restored.
     */
    private fun normalizePath(path: String): String {
        val segments = ArrayDeque<String>()
        for (segment in path.split('/')) {
            when {
                segment.isEmpty() || segment == "." -> Unit
                segment == ".." && segments.isNotEmpty() && segments.last() != ".." -> segments.removeLast()
                else -> segments.addLast(segment)
            }
        }
        return (if (path.startsWith('/')) "/" else "") + segments.joinToString("/")
    }

    /** Resolves the IDE project name from `.idea/.name`, falling back to the root directory name. */
    public fun ideProject(
        providers: ProviderFactory,
        rootDirectory: Directory,
    ): Provider<ApiWatchdogIdeProject> = providers
        .fileContents(rootDirectory.file(".idea/.name"))
        .asText
        .map { it.trim().takeIf(String::isNotEmpty) }
        .orElse(rootDirectory.asFile.name)
        .map { name -> ApiWatchdogIdeProject(name, rootDirectory.asFile.absoluteFile.invariantSeparatorsPath) }

    /**
     * Snippets are looked up by the exact location string. Their line endings are normalized to
     * "\n" first, so line counts and offsets below see single-character breaks.
     */
    private fun StringBuilder.appendSource(
        report: ApiWatchdogProjectReport,
        location: String,
        sourceRange: ApiWatchdogSourceRange?,
        severity: String?,
    ) {
        val snippet = report.sourceSnippets[location]
            ?.let { it.copy(code = it.code.replace("\r\n", "\n").replace('\r', '\n')) }
        if (snippet == null) {
            appendLine("""<p class="source-unavailable">Source unavailable.</p>""")
            return
        }
        // A non-positive start line means the snippet's numbering is unknown, which suppresses
        // gutters, line highlighting and range offsets.
        val knownLine = snippet.startLine > 0
        // The diagnostic's own range takes priority over the line parsed from the location.
        val lineNumber = sourceRange?.startLine ?: location.lineNumber()
        val highlightedLine = lineNumber?.takeIf {
            knownLine && it >= snippet.startLine && it < snippet.startLine + snippet.code.lines().size
        }
        append("<pre")
        if (knownLine) {
            // Prism's line-numbers runtime reads this start attribute to render gutters.
            append(""" class="line-numbers" data-start="${snippet.startLine}"""")
        }
        if (highlightedLine != null) {
            append(""" data-line="$highlightedLine" data-line-offset="${snippet.startLine - 1}"""")
        }
        if (severity != null) append(""" data-severity="$severity"""")
        val highlightedRange = sourceRange?.takeIf {
            knownLine
        }?.let { range -> offsetsIn(range, snippet) }
        if (highlightedRange != null) {
            append(""" data-range-start="${highlightedRange.first}" data-range-end="${highlightedRange.second}"""")
        }
        appendLine("""><code class="language-kotlin">${snippet.code.escapeHtml()}</code></pre>""")
    }

    /**
     * Turns a 1-based line/column range into character offsets within the normalized snippet code.
     * Returns null for invalid ranges, for columns past the line end, or when the end does not
     * come after the start.
     */
    private fun offsetsIn(range: ApiWatchdogSourceRange, snippet: ApiWatchdogSourceSnippet): Pair<Int, Int>? {
        if (range.startLine < 1 || range.startColumn < 1 ||
            range.endLine < range.startLine || range.endColumn < 1
        ) {
            return null
        }
        val lines = snippet.code.split('\n')
        val start = offsetAt(snippet, lines, range.startLine, range.startColumn) ?: return null
        val end = offsetAt(snippet, lines, range.endLine, range.endColumn) ?: return null
        return (start to end).takeIf { end > start }
    }

    private fun offsetAt(
        snippet: ApiWatchdogSourceSnippet,
        lines: List<String>,
        line: Int,
        column: Int,
    ): Int? {
        val index = line - snippet.startLine
        if (index < 0) return 0
        if (index >= lines.size) return snippet.code.length
        // Columns are 1-based; one column past the end of the line is still accepted.
        if (column > lines[index].length + 1) return null
        return lines.take(index).sumOf { it.length + 1 } + column - 1
    }

    /**
     * The relative name resolves against this class's package, and `checkNotNull` throws
     * `IllegalStateException` when the resource is absent.
     */
    private fun resource(name: String): String =
        checkNotNull(ApiWatchdogHtmlReport::class.java.getResourceAsStream(name))
            .bufferedReader(Charsets.UTF_8).use { it.readText() }

    /**
     * Uses the known check title, else the raw name; "unknown" and blank names both become
     * "Unknown diagnostic".
     */
    private fun diagnosticTitle(name: String): String = WatchdogCheckDescriptions.checks[name]?.title
        ?: name.takeUnless { it == "unknown" || it.isBlank() }
        ?: "Unknown diagnostic"

    /**
     * For example, 1 gives "1 error" and 0 gives "0 errors".
     */
    private fun countLabel(count: Int, singular: String): String =
        "$count $singular${if (count == 1) "" else "s"}"

    /**
     * "A.kt:12" gives 12. A string without a colon yields "" and so null, and zero or negative
     * numbers also give null.
     */
    private fun String.lineNumber(): Int? = substringAfterLast(':', "").toIntOrNull()?.takeIf { it > 0 }

    /** Empty diagnostics map to "~"; others are URL-encoded with spaces as %20. */
    private fun String.filterKey(): String =
        if (isEmpty()) "~" else URLEncoder.encode(this, Charsets.UTF_8).replace("+", "%20")

    /**
     * Replaces the five HTML-special characters so the text can go into element content and into
     * quoted attribute values.
     */
    private fun String.escapeHtml(): String = buildString(length) {
        for (character in this@escapeHtml) {
            when (character) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                '\'' -> append("&#39;")
                else -> append(character)
            }
        }
    }
}
