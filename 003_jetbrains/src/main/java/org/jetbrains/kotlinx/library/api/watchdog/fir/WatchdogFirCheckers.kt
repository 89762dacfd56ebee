/*
 * Registers the watchdog's FIR checks for one compiler session and decides once, at construction,
 * whether they run at all. The gate comes from explicit API mode and the check scope of the
 * session's source set. The declaration checkers receive this instance so they can read those
 * flags; the type checkers are built here. When a recorder is given, each type checker is wrapped
 * so that its reports are also recorded.
 */
package org.jetbrains.kotlinx.library.api.watchdog.fir

import org.jetbrains.kotlin.config.AnalysisFlags
import org.jetbrains.kotlin.config.ExplicitApiMode
import org.jetbrains.kotlin.fir.languageVersionSettings
import org.jetbrains.kotlin.fir.moduleData
import org.jetbrains.kotlin.fir.FirSession
import org.jetbrains.kotlin.fir.analysis.checkers.declaration.DeclarationCheckers
import org.jetbrains.kotlin.fir.analysis.checkers.type.FirTypeChecker
import org.jetbrains.kotlin.fir.analysis.checkers.type.TypeCheckers
import org.jetbrains.kotlin.fir.analysis.extensions.FirAdditionalCheckersExtension
import org.jetbrains.kotlin.fir.types.FirResolvedTypeRef

internal class WatchdogFirCheckers(
    session: FirSession,
    severities: WatchdogDiagnosticSeverities,
    annotationBasedExclusions: AnnotationBasedCheckExclusions = AnnotationBasedCheckExclusions.NONE,
    recorder: WatchdogDiagnosticsRecorder? = null,
    dependencyExposure: DependencyExposureCheckConfiguration? = null,
    publicTypeWithInternalApiEnabled: Boolean = true,
    exemptingExistingApi: Boolean = false,
    reportUndocumentedClassProperties: Boolean = false,
    requireExplicitApi: Boolean = true,
    sourceSetOwnership: SourceSetOwnership = SourceSetOwnership.NONE,
) : FirAdditionalCheckersExtension(session) {
    /**
     * Plugin gate: explicit API mode is active OR [requireExplicitApi] has been opted out.
     */
    internal val checksOn: Boolean =
        !requireExplicitApi ||
            session.languageVersionSettings.getFlag(AnalysisFlags.explicitApiMode) != ExplicitApiMode.DISABLED
    /**
     * This is computed once from this session's module data, so every check in the session shares
     * it. It is declared before enabled and allChecks because their initializers read it.
     */
    internal val scope: CheckScope = sourceSetOwnership.scopeOf(session.moduleData)

    /**
     * Master enable switch for the FIR checks: the plugin gate passes and the owning source set's
     * scope is not [CheckScope.NONE].
     */
    internal val enabled: Boolean = checksOn && scope != CheckScope.NONE

    /** `true` when every FIR check runs (the [CheckScope.ALL] scope). */
    internal val allChecks: Boolean = enabled && scope == CheckScope.ALL

    /**
     * This instance is passed in so that the declaration checkers can read enabled, allChecks and
     * scope. Those properties are declared above, so they are already initialized when this call
     * runs.
     */
    override val declarationCheckers: DeclarationCheckers =
        WatchdogDeclarationCheckers(
            severities,
            reportUndocumentedClassProperties,
            session,
            exemptingExistingApi,
            dependencyExposure,
            recorder,
            sourceSetOwnership,
            this,
            annotationBasedExclusions,
            publicTypeWithInternalApiEnabled,
        )

    override val typeCheckers: TypeCheckers =
        object : TypeCheckers() {
            // When takeIf yields null, setOfNotNull drops it and the set is empty.
            override val resolvedTypeRefCheckers: Set<FirTypeChecker<FirResolvedTypeRef>> =
                setOfNotNull(
                    // The exemption checker runs only when every check runs and existing API isn't being exempted.
                    ExemptionExplanationChecker.typeChecker.takeIf { allChecks && !exemptingExistingApi },
                ).let { checkers ->
                    when (recorder) {
                        // With a recorder, each checker is wrapped in RecordingTypeChecker and
                        // collected into a new set.
                        null -> checkers
                        else -> checkers.mapTo(mutableSetOf()) { RecordingTypeChecker(it, recorder) }
                    }
                }
        }
}

/**
 * Pairs the receiver with the given diagnostics as a list. With no arguments, the list is empty.
 */
internal fun <C> C.toggledBy(vararg diagnostics: ConfigurableWatchdogDiagnostic<*>): Toggled<C> =
    Toggled(this, diagnostics.asList())
