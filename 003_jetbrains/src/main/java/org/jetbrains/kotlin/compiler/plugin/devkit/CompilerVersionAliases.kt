/*
 * Rewrites Android Studio dev compiler versions to the version mapped for the running IDE build. A
 * build-to-version table is merged from classpath resources at init, the IDE build is found lazily
 * by reflection, and forIdeBuild resolves it exactly or to the nearest lower build on the same
 * baseline.
 */
package org.jetbrains.kotlin.compiler.plugin.devkit

import java.net.URL
import org.jetbrains.kotlin.tooling.core.KotlinToolingVersion
import org.jetbrains.kotlin.tooling.core.isDev

internal object CompilerVersionAliases {

    /**
     * Each matching resource holds build=version lines; blank and # lines are skipped, and on
     * duplicate keys the later resource wins when the maps are added.
     */
    val BUILT_IN_COMPILER_VERSION_ALIASES: Map<IdeBuildNumber, KotlinToolingVersion> = run {
        javaClass.classLoader.getResources("META-INF/org/jetbrains/kotlin/compiler/plugin/devkit/ide-mappings.txt")
            .iterator().asSequence()
            .map { text: URL ->
                buildMap {
                    text.openStream().reader().forEachLine {
                        if (it.isNotBlank() && !it.startsWith("#")) {
                            // Limit 2 keeps any further '=' in the version text.
                            val (from, to) = it.split('=', limit = 2)
                            put(IdeBuildNumber(from), KotlinToolingVersion(to))
                        }
                    }
                }
            }.reduce { a, b -> a + b }
    }

    // resolved reflectively; null when not running inside an IntelliJ-based IDE
    val IDE_BUILD_NUMBER: IdeBuildNumber? by lazy {
        // Any reflection failure becomes null.
        runCatching {
            val appInfo = Class.forName("com.intellij.openapi.application.ApplicationInfo")
            val instance = appInfo.getMethod("getInstance").invoke(null)
            val build = appInfo.getMethod("getBuild").invoke(instance)
            IdeBuildNumber(build.javaClass.getMethod("withoutProductCode").invoke(build).toString())
        }.getOrNull()
    }

    val IdeBuildNumber.ideBranchPoint: KotlinToolingVersion?
        get() {
            // Picks the highest key below this build on the same baseline whose version is dev and
            // not isIdeBuild; null if none.
            return BUILT_IN_COMPILER_VERSION_ALIASES.entries.filter { (k, v) ->
                k.baselineVersion == this.baselineVersion && k < this && v.isDev && !v.isIdeBuild
            }.maxByOrNull { it.key }?.value
        }

    /**
     * Matches e.g. 2.1.255-dev-42: major.minor, patch 255, then a dev suffix.
     */
    private val ANDROID_STUDIO_DEV_REGEX = Regex("^(\\d+\\.\\d+)\\.255-dev-\\d+$")

    fun map(version: KotlinToolingVersion): KotlinToolingVersion {
        if (version.toString().matches(ANDROID_STUDIO_DEV_REGEX)) {
            IDE_BUILD_NUMBER?.let {
                forIdeBuild(it)?.let { return it }
            }
        }
        return version
    }

    /**
     * With lower same-baseline keys A < B and no exact entry, B's version is returned.
     */
    fun forIdeBuild(build: IdeBuildNumber): KotlinToolingVersion? {
        return BUILT_IN_COMPILER_VERSION_ALIASES[build]
            ?: BUILT_IN_COMPILER_VERSION_ALIASES
                .filterKeys { it.baselineVersion == build.baselineVersion && (it < build) }
                .maxByOrNull { it.key }
                ?.value
    }


}
