/*
 * Marks a published artifact as built by the report task, so Gradle runs that task before
 * consumers resolve the artifact.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import org.gradle.api.Action
import org.gradle.api.artifacts.ConfigurablePublishArtifact
import org.gradle.api.tasks.TaskProvider

private class ReportArtifactBuilderAction(
    private val reportDataTask: TaskProvider<out ApiWatchdogReportTask>
) : Action<ConfigurablePublishArtifact> {

    override fun execute(artifact: ConfigurablePublishArtifact) {
        artifact.builtBy(reportDataTask)
    }
}
