/*
 * Fix with id "Remove" whose target comes from the REPORTED_ANNOTATION strategy.
 */
package org.jetbrains.kotlinx.library.api.watchdog.fixer

internal object RemoveAnnotationFix : Fix {
    override val id = "Remove"
    override val targetStrategy = TargetStrategy.REPORTED_ANNOTATION
}
