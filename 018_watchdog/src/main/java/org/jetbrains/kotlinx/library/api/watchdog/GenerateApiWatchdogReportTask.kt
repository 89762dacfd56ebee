/*
 * Report-only version of the API Watchdog task. It never updates sources and gives the warning
 * shown when only test compilations exist.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.UntrackedTask

/** Creates the API Watchdog report without updating sources. */
@UntrackedTask(because = "Reads the diagnostic reports that the Kotlin compile tasks write")
public abstract class GenerateApiWatchdogReportTask : ApiWatchdogReportTask() {
    @get:Internal
    override val updatesSources: Boolean get() = false

    @get:Internal
    override val noCompilationWarning: String
        get() = "The project doesn't have a Kotlin compilation except tests, so the API Watchdog report is empty."
}
