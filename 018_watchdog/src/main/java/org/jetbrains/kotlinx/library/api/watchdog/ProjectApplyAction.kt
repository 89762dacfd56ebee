/*
 * Runs the plugin's per-project setup once the extension values can be read. When disabled, it
 * only adds exemption annotations and returns early. Otherwise it applies the explicit-API
 * requirement and may log a warning suggesting ABI validation.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import org.gradle.api.Action
import org.gradle.api.Project

private class ProjectApplyAction(
    private val extension: WatchdogGradleExtension,
    private val plugin: WatchdogSupportPlugin
) : Action<Project> {

    override fun execute(project: Project) {
        // The early return skips the explicit-API requirement and the ABI validation suggestion.
        if (!extension.enabled.get()) {
            plugin.addExemptionAnnotationsWithoutChecks(project)
            return
        }
        val requirement = extension.explicitApiRequirement.get()
        plugin.requireExplicitApiMode(project, requirement)
        // The warning appears only when suggestions are enabled and the project lacks ABI
        // validation. It includes the project path and the detected Kotlin plugin version.
        if (
            extension.suggestAbiValidation.get() &&
            !WatchdogSupportPlugin.Companion.hasAbiValidation(project)
        ) {
            project.logger.warn(
                WatchdogSupportPlugin.Companion.abiValidationSuggestion(
                    project.path,
                    WatchdogSupportPlugin.Companion.kotlinPluginVersion(project)
                )
            )
        }
    }
}
