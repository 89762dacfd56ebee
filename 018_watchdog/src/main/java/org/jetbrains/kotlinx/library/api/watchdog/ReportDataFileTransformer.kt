/*
 * Extracts a report task's reportDataFile provider. Used with flatMap, it keeps the file lazy and
 * carries the task dependency.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import org.gradle.api.Transformer
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider

private object ReportDataFileTransformer : Transformer<Provider<out RegularFile>, ApiWatchdogReportTask> {

    override fun transform(value: ApiWatchdogReportTask): Provider<out RegularFile> {
        return value.reportDataFile
    }
}
