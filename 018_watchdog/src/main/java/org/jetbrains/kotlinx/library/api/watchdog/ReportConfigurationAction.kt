/*
 * Defines a consumable, non-resolvable configuration for exposing a project's report. Its
 * attributes let consumers select it.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import java.io.File
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.attributes.Category
import org.gradle.api.attributes.Usage

private class ReportConfigurationAction(
    private val project: Project,
    private val rootDirectory: File
) : Action<Configuration> {

    override fun execute(configuration: Configuration) {
        configuration.isCanBeConsumed = true
        configuration.isCanBeResolved = false
        configuration.description = "The API Watchdog report of this project"
        // The custom usage value, together with the documentation category, is what consumer
        // requests must match.
        configuration.attributes.attribute(
            Usage.USAGE_ATTRIBUTE,
            project.objects.named(Usage::class.java, "library-api-watchdog-report")
        )
        configuration.attributes.attribute(
            Category.CATEGORY_ATTRIBUTE,
            project.objects.named(Category::class.java, Category.DOCUMENTATION)
        )
        // The root directory is stored as an absolute path string attribute, so it is independent
        // of the working directory.
        configuration.attributes.attribute(
            API_WATCHDOG_REPORT_ROOT_DIRECTORY_ATTRIBUTE,
            rootDirectory.absolutePath
        )
    }
}
