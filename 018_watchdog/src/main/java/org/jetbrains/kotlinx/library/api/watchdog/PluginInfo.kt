/*
 * Names the API Watchdog Gradle plugin and gathers its compiler plugin artifact and annotations
 * library into one DevKit plugin description.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import org.jetbrains.kotlin.compiler.plugin.devkit.DevKitPluginInfo
import org.jetbrains.kotlin.gradle.plugin.SubpluginArtifact

/**
 * Coordinates and identity for the API Watchdog Gradle plugin.
 */
public object PluginInfo {
    /** Public Gradle plugin ID. */
    public const val PLUGIN_ID: String = "org.jetbrains.kotlinx.library.api.watchdog"

    /**
     * This artifact and the annotations coordinates below carry the same version string, so change
     * the two together.
     */
    internal val PLUGIN_ARTIFACT = SubpluginArtifact(
        groupId = "org.jetbrains.kotlinx",
        artifactId = "kotlin-library-api-watchdog-compiler-plugin",
        version = "0.3.0-dev-100",
    )

    internal val COMPANION_LIBRARY_COORDINATES =
        listOf("org.jetbrains.kotlinx:kotlin-library-api-watchdog-plugin-annotations:0.3.0-dev-100")

    /**
     * Joins the plugin ID, the compiler artifact and the annotations library used on the
     * standalone classpath.
     */
    internal val PLUGIN_INFO = DevKitPluginInfo(
        pluginId = PLUGIN_ID,
        commonArtifact = PLUGIN_ARTIFACT,
        standaloneClasspathDependencies = COMPANION_LIBRARY_COORDINATES,
    )
}
