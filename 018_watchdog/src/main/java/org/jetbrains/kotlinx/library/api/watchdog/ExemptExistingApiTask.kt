/*
 * Runs the watchdog in source-editing mode, so the fixer rewrites the Kotlin sources it reads, and
 * then logs what changed. The task is untracked because its inputs are also its outputs. Besides
 * the two mode settings, it overrides logResponse, which sorts fixed diagnostics, warns about
 * skipped ones, and prints a summary.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.UntrackedTask

@UntrackedTask(because = "Rewrites the Kotlin sources it analyzes")
internal abstract class ExemptExistingApiTask : ApiWatchdogReportTask() {

    @get:Internal
    override val updatesSources: Boolean
        get() = true

    @get:Internal
    override val noCompilationWarning: String
        get() = "The project doesn't have a Kotlin compilation except tests, so the task " +
            "doesn't have any watchdog diagnostics to exempt."

    override fun logResponse(response: FixerResponse) {
        val projectDir = projectDirectory.get().asFile
        var exempted = 0
        var documented = 0
        var cleaned = 0
        response.fixed.forEach { diagnostic ->
            val location = diagnostic.location(projectDir)
            // The branch order matters: a null annotation counts as documented even when the
            // diagnostic is REDUNDANT_EXEMPTION.
            when {
                diagnostic.annotation == null -> {
                    documented++
                    logger.lifecycle("A placeholder KDoc documents ${diagnostic.diagnostic} at $location")
                }
                diagnostic.diagnostic == "REDUNDANT_EXEMPTION" -> {
                    cleaned++
                    logger.lifecycle("Removed the redundant @${diagnostic.annotation} at $location")
                }
                else -> {
                    exempted++
                    logger.lifecycle("@${diagnostic.annotation} exempts ${diagnostic.diagnostic} at $location")
                }
            }
        }
        response.skipped.forEach { diagnostic ->
            logger.warn(
                "${diagnostic.diagnostic} at ${diagnostic.location(projectDir)} needs manual attention: " +
                    diagnostic.reason,
            )
        }
        when {
            // For example, 2 exempted and 1 skipped in 3 files logs "Added 2
            // backwards-compatibility exemption(s) in 3 file(s). 1 diagnostic(s) need manual
            // attention."
            exempted == 0 && documented == 0 && cleaned == 0 && response.skipped.isEmpty() -> {
                logger.lifecycle("No watchdog errors to exempt.")
            }
            else -> {
                logger.lifecycle(
                    "Added $exempted backwards-compatibility exemption(s)" +
                        (if (documented == 0) "" else " and $documented placeholder KDoc(s)") +
                        (if (cleaned == 0) "" else ", removed $cleaned redundant exemption(s),") +
                        " in ${response.modifiedFiles.size} file(s).${
                            if (response.skipped.isEmpty()) "" else
                                " ${response.skipped.size} diagnostic(s) need manual attention."
                        }",
                )
            }
        }
        // Warnings are counted here but never fixed, since this task exempts errors only.
        if (response.warnings.isNotEmpty()) {
            logger.lifecycle(
                "${response.warnings.size} warning(s) stay, because the task exempts errors only. " +
                    "The report lists them.",
            )
        }
    }
}
