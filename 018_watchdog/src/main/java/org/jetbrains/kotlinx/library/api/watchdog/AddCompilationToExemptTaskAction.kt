/*
 * Gradle action that registers one Kotlin compilation with the exempt task when that task is
 * configured.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.jetbrains.kotlin.gradle.plugin.KotlinCompilation

private class AddCompilationToExemptTaskAction(
    private val kotlinCompilation: KotlinCompilation<*>,
    private val reportFile: Provider<RegularFile>,
    private val project: Project
) : Action<ExemptExistingApiTask> {

    /**
     * Hands the stored compilation, report file provider and project to the shared addCompilation
     * helper, which does the actual wiring.
     */
    override fun execute(task: ExemptExistingApiTask) {
        addCompilation(task, kotlinCompilation, reportFile, project)
    }
}
