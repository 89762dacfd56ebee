package org.jetbrains.kotlinx.library.api.watchdog

import java.io.File

/**
 * Per-finding "open in IDE" links for a report: the project they point into and the IDEs they target,
 * chosen from the running IDEs that have the project open, else from all running ones.
 */
@InternalWatchdogApi
public data class ApiWatchdogIdeLinks(
    val project: ApiWatchdogIdeProject,
    /** Whether the links go through the JetBrains Toolbox. */
    val toolbox: Boolean,
    /** Tags of the IDEs the links target (`idea`, `studio`). */
    val tags: List<String>,
) {
    @InternalWatchdogApi
    public companion object {
        public val SUPPORTED_TAGS: Map<String, String> = mapOf(
            "idea" to "IntelliJ IDEA",
            "studio" to "Android Studio",
        )

        /** Builds the links for a report from the IDEs running on this machine. */
        public fun detect(project: ApiWatchdogIdeProject): ApiWatchdogIdeLinks {
            // On macOS without a Toolbox installation no IDE targets are offered.
            val os = RunningIdes.Os.current
            val home = File(System.getProperty("user.home"))
            // Toolbox links need a Toolbox installation here, so none are offered without it.
            if (os == RunningIdes.Os.MAC && !RunningIdes.toolboxInstalled(home)) {
                return ApiWatchdogIdeLinks(project = project, toolbox = false, tags = emptyList())
            }
            return of(project, RunningIdes.find(os, home))
        }

        internal fun of(
            project: ApiWatchdogIdeProject,
            running: List<RunningIdes.Ide>,
        ): ApiWatchdogIdeLinks {
            val root = File(project.rootDirectory)
            // Component-wise path match: the IDE counts when the report root is one of its open
            // projects or lies inside one.
            val withProject = running.filter { ide ->
                ide.openProjects.any { root.startsWith(it) }
            }
            // With no IDE holding the project open, every running IDE is a candidate.
            val candidates = withProject.ifEmpty { running }
            val tags = candidates.map(RunningIdes.Ide::tag).distinct()
            return ApiWatchdogIdeLinks(
                project = project,
                toolbox = true,
                tags = tags.singleOrNull()?.let { listOf(it) } ?: SUPPORTED_TAGS.keys.toList(),
            )
        }
    }
}
