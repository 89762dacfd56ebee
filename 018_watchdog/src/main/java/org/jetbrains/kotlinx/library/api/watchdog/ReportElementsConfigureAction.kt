/*
 * Attaches the report artifact to the apiWatchdogReportElements configuration only when the
 * feature is enabled.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.provider.Property
import org.gradle.api.tasks.TaskProvider

private class ReportElementsConfigureAction(
    private val enabled: Property<Boolean>,
    private val project: Project,
    private val reportDataTask: TaskProvider<out ApiWatchdogReportTask>
) : Action<Project> {

    override fun execute(target: Project) {
        // When disabled, the configuration is left without an artifact, and the named lookup is
        // skipped.
        if (!enabled.get()) return
        project.configurations.named("apiWatchdogReportElements").configure(
            ReportArtifactAction(reportDataTask = reportDataTask)
        )
    }
}
