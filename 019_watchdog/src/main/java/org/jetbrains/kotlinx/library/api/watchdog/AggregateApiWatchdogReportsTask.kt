/*
 * Merges per-project API Watchdog report data files into one aggregate HTML and/or SARIF report.
 * Each data file is read, sorted by absolute path, kept once per project path, and given its
 * project directory rebased under the prefix configured for that project path. Both report writers
 * get the same resulting list, and each runs only when its output file is configured.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import java.io.File
import org.gradle.api.Action
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Nested
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

@CacheableTask
public abstract class AggregateApiWatchdogReportsTask : DefaultTask() {
    @get:Input
    internal val projectDirectoryPrefixes: MapProperty<String, String> = project.objects
        .mapProperty(String::class.java, String::class.java)
        .convention(emptyMap())

    /** The IDE project that the report's IDE links are built for. */
    @get:Input
    @get:Optional
    internal val ideProject: Property<ApiWatchdogIdeProject> =
        project.objects.property(ApiWatchdogIdeProject::class.java)

    @get:Nested
    public val reports: WatchdogReports = project.objects.newInstance(WatchdogReports::class.java)

    public fun reports(action: Action<WatchdogReports>) {
        action.execute(reports)
    }

    @get:InputFiles
    @get:PathSensitive(PathSensitivity.NONE)
    public abstract val reportDataFiles: ConfigurableFileCollection

    @TaskAction
    internal fun generateReport() {
        val prefixes = projectDirectoryPrefixes.getOrElse(emptyMap())
        // Sorting first makes the output stable across runs: when two files share a project path,
        // distinctBy keeps the one whose absolute path sorts first.
        val projectReports = reportDataFiles.files
            .sortedBy { it.absolutePath }
            .map(ApiWatchdogReportData::read)
            .distinctBy { it.projectPath }
            .map { report ->
                val prefix = prefixes[report.projectPath].orEmpty()
                // A project path with no entry in the prefix map gets an empty prefix and keeps
                // its directory. With prefix "a/b" and directory "../c", resolve and normalize
                // give "a/c", written with forward slashes.
                if (prefix.isEmpty()) {
                    report
                } else {
                    report.copy(
                        projectDirectory = File(prefix).resolve(report.projectDirectory).normalize().invariantSeparatorsPath,
                    )
                }
            }

        reports.htmlOutput.orNull?.asFile?.let { outputFile ->
            val ide = ideProject.orNull?.let(ApiWatchdogIdeLinks.Companion::detect)
            ApiWatchdogHtmlReport.write(projectReports, outputFile, showExplorer = true, ide = ide)
            logger.lifecycle("Aggregate API Watchdog report: ${outputFile.toPath().toUri()}")
        }

        reports.sarifOutput.orNull?.asFile?.let { outputFile ->
            ApiWatchdogSarifReport.write(projectReports, outputFile)
            logger.lifecycle("Aggregate API Watchdog SARIF report: ${outputFile.toPath().toUri()}")
        }
    }
}
