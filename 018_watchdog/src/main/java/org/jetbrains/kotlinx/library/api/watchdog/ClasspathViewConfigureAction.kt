/*
 * Sets up a resolvable, non-consumable classpath configuration that mirrors the attributes of a
 * compile classpath and resolves consistently with it.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import org.gradle.api.Action
import org.gradle.api.artifacts.Configuration
import org.gradle.api.provider.Provider

private class ClasspathViewConfigureAction(
    private val description: String,
    private val configure: Configuration.() -> Unit,
    private val compileDependencies: Provider<Configuration>,
    private val plugin: WatchdogSupportPlugin
) : Action<Configuration> {

    override fun execute(configuration: Configuration) {
        configuration.isCanBeConsumed = false
        configuration.isCanBeResolved = true
        configuration.description = description
        // Runs after the defaults, so the caller's block can override consumability, resolvability
        // or description.
        configuration.configure()
        // Resolving the provider here realizes the compile classpath configuration when this
        // action runs.
        val compileClasspath = compileDependencies.get()
        // copyFrom is resolved inside the plugin's scope, so the plugin supplies how attributes
        // are copied.
        with(plugin) {
            configuration.attributes.copyFrom(compileClasspath.attributes)
        }
        // Dependency versions resolved here are aligned with those chosen for the compile
        // classpath.
        configuration.shouldResolveConsistentlyWith(compileClasspath)
    }
}
