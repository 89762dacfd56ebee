/*
 * Gradle action that registers one Kotlin compilation with the report task, in the same way the
 * exempt task receives it.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider
import org.jetbrains.kotlin.gradle.plugin.KotlinCompilation

private class AddCompilationToReportTaskAction(
    private val exemptTask: TaskProvider<ExemptExistingApiTask>,
    private val kotlinCompilation: KotlinCompilation<*>,
    private val reportFile: Provider<RegularFile>,
    private val project: Project
) : Action<GenerateApiWatchdogReportTask> {

    override fun execute(task: GenerateApiWatchdogReportTask) {
        // mustRunAfter only orders the two tasks and does not schedule the exempt task. The report
        // therefore runs after it only when both are requested in the same build.
        task.mustRunAfter(exemptTask)
        addCompilation(task, kotlinCompilation, reportFile, project)
    }
}
