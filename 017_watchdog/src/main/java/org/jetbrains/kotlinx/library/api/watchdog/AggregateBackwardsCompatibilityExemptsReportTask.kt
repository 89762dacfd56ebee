package org.jetbrains.kotlinx.library.api.watchdog

import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

/**
 * Cacheable; the data files use PathSensitivity.NONE, so their contents, not their locations, form
 * the cache key.
 */
@CacheableTask
abstract class AggregateBackwardsCompatibilityExemptsReportTask : DefaultTask() {
    /**
     * Per-project exemption report data files, each read through [BackwardsCompatibilityExemptsReportData].
     * Only the first report for each project path is kept.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val reportDataFiles: ConfigurableFileCollection

    @get:OutputFile
    abstract val reportFile: RegularFileProperty

    @TaskAction
    fun generateReport() {
        // Sort by path so the section order, and which duplicate distinctBy keeps, does not depend on
        // the iteration order of the file collection.
        val reports = reportDataFiles.files
            .sortedBy { it.absolutePath }
            .map { BackwardsCompatibilityExemptsReportData.read(it) }
            .distinctBy { it.projectPath }
        // The aggregate merges reports from several projects, so per-project sections are
        // included.
        BackwardsCompatibilityExemptsHtmlReport.write(reports, reportFile.get().asFile, includeProjectSection = true)
        // Lifecycle level, so the report path is printed without --info.
        logger.lifecycle("Aggregate backwards-compatibility exemptions report: ${reportFile.get().asFile}")
    }
}
