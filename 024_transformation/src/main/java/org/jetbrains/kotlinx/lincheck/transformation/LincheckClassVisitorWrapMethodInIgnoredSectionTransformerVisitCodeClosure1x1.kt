/*
 * Argument-free singleton that calls Injections.enterIgnoredSection and returns that call's
 * Boolean result unchanged.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

internal object LincheckClassVisitorWrapMethodInIgnoredSectionTransformerVisitCodeClosure1x1 : () -> Boolean {
    override fun invoke() = Injections.enterIgnoredSection()
}
