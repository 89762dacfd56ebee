/*
 * Wraps a compiler DiagnosticReporter so that reported diagnostics go to a callback, while the
 * error and warning flags are read live from the wrapped reporter.
 */
package org.jetbrains.kotlinx.library.api.watchdog.fir

import org.jetbrains.kotlin.diagnostics.DiagnosticContext
import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.diagnostics.DiagnosticReporterLegacyApi
import org.jetbrains.kotlin.diagnostics.KtDiagnostic

/**
 * Reporter that hands every reported diagnostic to [onReport] and takes its
 * error and warning state from [delegate].
 */
fun delegatingDiagnosticReporter(
  delegate: DiagnosticReporter,
  onReport: (diagnostic: KtDiagnostic?, context: DiagnosticContext) -> Unit
): DiagnosticReporter = object : DiagnosticReporter {
  // Read on each access, so it follows the delegate; diagnostics reported through this object
  // never reach the delegate and do not change it.
  override val hasErrors: Boolean
    get() = delegate.hasErrors

  @OptIn(DiagnosticReporterLegacyApi::class)
  override val hasWarningsForWError: Boolean
    get() = delegate.hasWarningsForWError

  override fun report(
    diagnostic: KtDiagnostic?,
    context: DiagnosticContext
  ) {
    onReport(diagnostic, context)
  }
}
