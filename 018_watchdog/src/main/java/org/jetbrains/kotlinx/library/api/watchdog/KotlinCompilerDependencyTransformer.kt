/*
 * Maps a version string to a kotlin-compiler dependency of that version. For example, mapping a
 * version provider through it yields a dependency provider.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import org.gradle.api.Transformer
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.dsl.DependencyHandler

private class KotlinCompilerDependencyTransformer(
    private val dependencyHandler: DependencyHandler
) : Transformer<Dependency, String> {

    override fun transform(version: String): Dependency =
        dependencyHandler.create("org.jetbrains.kotlin:kotlin-compiler:$version")
}
