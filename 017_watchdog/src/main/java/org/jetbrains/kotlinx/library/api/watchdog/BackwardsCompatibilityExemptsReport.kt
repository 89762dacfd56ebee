/*
 * Defines three fixed names for the backwards compatibility exempts report: one usage value and
 * two configuration names.
 */
package org.jetbrains.kotlinx.library.api.watchdog

internal const val EXEMPTS_REPORT_USAGE: String = "library-api-watchdog-backwards-compatibility-exempts-report"

internal const val EXEMPTS_REPORT_ELEMENTS_CONFIGURATION: String = "backwardsCompatibilityExemptsReportElements"

internal const val EXEMPTS_REPORT_DEPENDENCIES_CONFIGURATION: String = "backwardsCompatibilityExemptsReports"
