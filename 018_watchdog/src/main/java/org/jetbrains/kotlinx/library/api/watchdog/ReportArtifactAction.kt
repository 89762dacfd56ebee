/*
 * Publishes the report task's data file as an outgoing artifact. flatMap keeps the file lazy, and
 * the builder action ties the artifact to the task.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import org.gradle.api.Action
import org.gradle.api.artifacts.Configuration
import org.gradle.api.tasks.TaskProvider

private class ReportArtifactAction(
    private val reportDataTask: TaskProvider<out ApiWatchdogReportTask>
) : Action<Configuration> {

    override fun execute(configuration: Configuration) {
        configuration.outgoing.artifact(
            reportDataTask.flatMap(ReportDataFileTransformer),
            ReportArtifactBuilderAction(reportDataTask = reportDataTask)
        )
    }
}
