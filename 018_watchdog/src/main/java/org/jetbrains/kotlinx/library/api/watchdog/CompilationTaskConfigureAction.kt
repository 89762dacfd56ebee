/*
 * Prepares each Kotlin compilation task for diagnostic collection. It registers collect as an
 * input, disables up-to-date checks and caching while collecting, adds the explicit-API argument
 * lazily, and attaches a doFirst action.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import org.gradle.api.Action
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.jetbrains.kotlin.gradle.tasks.KotlinCompilationTask

private class CompilationTaskConfigureAction(
    private val collect: Provider<Boolean>,
    private val forceExplicitApi: Provider<Boolean>,
    private val reportFile: Provider<RegularFile>
) : Action<KotlinCompilationTask<*>> {

    override fun execute(task: KotlinCompilationTask<*>) {
        // Registering collect as an input means that toggling it changes the task's inputs.
        task.inputs.property("apiWatchdog.collectDiagnosticsForExempts", collect)
        // Collecting diagnostics requires the compilation to actually run
        task.outputs.apply {
            // While collect is true the task is never considered up to date.
            upToDateWhen { !collect.get() }
            doNotCacheIf("watchdog diagnostic collection is enabled") { collect.get() }
        }
        // The argument list is derived lazily from forceExplicitApi through the shared
        // transformer.
        task.compilerOptions.freeCompilerArgs.addAll(forceExplicitApi.map(EXPLICIT_API_COMPILER_ARG_TRANSFORMER))
        // Runs before the compile action, using the same collect and reportFile providers.
        task.doFirst(CollectDiagnosticsAction(collect = collect, reportFile = reportFile))
    }
}
