/*
 * Marks a configuration as a dependency bucket that is neither consumable nor resolvable, so it
 * can only hold declared dependencies.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import org.gradle.api.Action
import org.gradle.api.artifacts.Configuration

private object ExposedDependenciesConfigurationAction : Action<Configuration> {

    override fun execute(configuration: Configuration) {
        configuration.isCanBeConsumed = false
        configuration.isCanBeResolved = false
        configuration.description = "Dependencies whose types the public API can expose although they aren't " +
            "published transitively"
    }
}
