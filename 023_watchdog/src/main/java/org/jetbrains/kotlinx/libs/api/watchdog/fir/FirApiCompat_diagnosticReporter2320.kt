/*
 * Wraps a diagnostic reporter so that every report call is handed to recordAndDelegate along with
 * the original delegate and the recorder.
 */
package org.jetbrains.kotlinx.libs.api.watchdog.fir

import org.jetbrains.kotlin.diagnostics.DiagnosticContext
import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.diagnostics.KtDiagnostic

// Here DiagnosticReporter.hasErrors is a property, forwarded to the delegate.
fun recordingDiagnosticReporter(
    delegate: DiagnosticReporter,
    recorder: WatchdogDiagnosticsRecorder,
): DiagnosticReporter {
    return object : DiagnosticReporter {
        /**
         * The error flag is read from the delegate on every access; the wrapper keeps no state of
         * its own.
         */
        override val hasErrors: Boolean get() = delegate.hasErrors
        /**
         * A null diagnostic is passed on unchanged.
         */
        override fun report(diagnostic: KtDiagnostic?, context: DiagnosticContext) {
            recordAndDelegate(delegate, recorder, diagnostic, context)
        }
    }
}
