/*
 * Keeps true only when hasExplicitApiMode reports false for the project, checked at transform
 * time.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import org.gradle.api.Project
import org.gradle.api.Transformer

private class ForceExplicitApiTransformer(
    private val project: Project
) : Transformer<Boolean, Boolean> {

    override fun transform(value: Boolean): Boolean =
        value && !WatchdogSupportPlugin.Companion.hasExplicitApiMode(project)
}
