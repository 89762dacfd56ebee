/*
 * Runs an external fixer over Kotlin diagnostic reports and sources, then writes the project's
 * watchdog report, as a base for tasks that differ in mode. The task action either skips the fixer
 * with a warning when no compilation names are set, or hands every input to ExemptionFixerRunner.
 * Either way the response goes to logResponse and then to ProjectReportWriter. Subclasses supply
 * updatesSources and noCompilationWarning, and that one updatesSources value reaches both the
 * runner and the writer. HTML and SARIF files are written only when their reports flags are true.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import javax.inject.Inject
import org.gradle.api.Action
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Nested
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Reads diagnostic reports that Kotlin compile tasks don't declare as outputs")
internal abstract class ApiWatchdogReportTask : DefaultTask() {

    /**
     * Nested, so Gradle reads the annotated properties of WatchdogReports as part of this task's
     * inputs and outputs; it is built through the object factory so Gradle can instantiate the
     * abstract type.
     */
    @get:Nested
    val reports: WatchdogReports = project.objects.newInstance(WatchdogReports::class.java)

    /**
     * Runs the action at once against the same instance, so build-script blocks configure the
     * reports writeReport reads later.
     */
    fun reports(action: Action<WatchdogReports>) {
        action.execute(reports)
    }

    /**
     * An empty list makes writeReport skip the fixer and use an empty response instead.
     */
    @get:Input
    internal abstract val compilationNames: ListProperty<String>

    @get:Internal
    internal abstract val diagnosticReports: ConfigurableFileCollection

    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    internal abstract val sourceFiles: ConfigurableFileCollection

    @get:Classpath
    internal abstract val fixerArtifact: ConfigurableFileCollection

    @get:Classpath
    internal abstract val fixerClasspath: ConfigurableFileCollection

    @get:Input
    internal abstract val kotlinVersion: Property<String>

    /**
     * Used only to resolve the absolute directory for the writer; the tracked path is
     * projectDirectoryFromRoot.
     */
    @get:Internal
    internal abstract val projectDirectory: DirectoryProperty

    @get:Input
    internal abstract val projectIdentityPath: Property<String>

    @get:Input
    internal abstract val projectDirectoryFromRoot: Property<String>

    @get:Input
    internal abstract val diagnosticSeverities: MapProperty<String, WatchdogSeverity>

    /**
     * When unset, the writer gets null for ideLinks.
     */
    @get:Input
    @get:Optional
    internal abstract val ideProject: Property<ApiWatchdogIdeProject>

    @get:OutputFile
    internal abstract val reportDataFile: RegularFileProperty

    @get:Inject
    internal abstract val execOperations: ExecOperations

    // Whether the fixer edits the sources in place instead of only reporting.
    @get:Internal
    internal abstract val updatesSources: Boolean

    @get:Internal
    internal abstract val noCompilationWarning: String

    /**
     * Does nothing by default; it runs after the fixer or the empty response and before the report
     * is written.
     */
    internal open fun logResponse(response: FixerResponse) {}

    @TaskAction
    internal fun writeReport() {
        // With no compilation, the warning is logged and the report is still written from an empty
        // response.
        val response: FixerResponse = if (compilationNames.get().isEmpty()) {
            logger.warn(noCompilationWarning)
            FixerResponse.EMPTY
        } else {
            ExemptionFixerRunner.run(
                workingDirectory = temporaryDir,
                diagnosticsFiles = diagnosticReports.files,
                sourceFiles = sourceFiles.files,
                fixerLocation = fixerArtifact,
                fixerClasspath = fixerClasspath,
                diagnosticSeverities = diagnosticSeverities.get(),
                kotlinVersion = kotlinVersion.get(),
                execOperations = execOperations,
                sourceMode = updatesSources,
            )
        }
        logResponse(response)
        // The report data file is always written, but the HTML and SARIF files get null when their
        // flags are false.
        ProjectReportWriter.write(
            response = response,
            sourceMode = updatesSources,
            diagnosticSeverities = diagnosticSeverities.get(),
            projectIdentityPath = projectIdentityPath.get(),
            projectDirectory = projectDirectory.get().asFile,
            projectDirectoryFromRoot = projectDirectoryFromRoot.get(),
            ideLinks = ideProject.orNull?.let(ApiWatchdogIdeLinks::detect),
            htmlReport = if (reports.html.get()) reports.htmlFile.get().asFile else null,
            sarifReport = if (reports.sarif.get()) reports.sarifFile.get().asFile else null,
            reportData = reportDataFile.get().asFile,
            logger = logger,
        )
    }
}
