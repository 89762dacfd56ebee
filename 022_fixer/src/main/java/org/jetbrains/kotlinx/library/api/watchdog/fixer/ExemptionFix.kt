package org.jetbrains.kotlinx.library.api.watchdog.fixer

/**
 * A fix that exempts a target by adding an annotation; its id is the annotation name.
 */
class ExemptionFix(
    /** Short annotation name. */
    val annotationShortName: String,
    override val targetStrategy: TargetStrategy,
    val hasReasonParameter: Boolean = true,
) : Fix {

    /**
     * The id is the annotation short name, so two fixes with the same annotation share an id.
     */
    override val id: String get() = annotationShortName
}
