package org.jetbrains.kotlinx.libs.api.watchdog.fir

import org.jetbrains.kotlin.diagnostics.DiagnosticContext
import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.diagnostics.KtDiagnostic
import org.jetbrains.kotlin.fir.declarations.FirProperty

// isLocal is accessed through the symbol.
fun FirProperty.isLocalCompat(): Boolean = symbol.isLocal

// Records each reported diagnostic and passes it on to the delegate.
fun recordingDiagnosticReporter(
    delegate: DiagnosticReporter,
    recorder: WatchdogDiagnosticsRecorder,
): DiagnosticReporter {
    // This DiagnosticReporter needs only report; no hasErrors override is required here.
    return object : DiagnosticReporter {
        /**
         * Every call goes through recordAndDelegate, so recording and forwarding stay in one
         * shared place for both reporter variants.
         */
        override fun report(diagnostic: KtDiagnostic?, context: DiagnosticContext) {
            recordAndDelegate(delegate, recorder, diagnostic, context)
        }
    }
}
