/*
 * Argument-free singleton whose each invocation calls Injections.leaveIgnoredSection and returns
 * Unit.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

internal object LincheckClassVisitorWrapMethodInIgnoredSectionTransformerVisitInsnClosure1x2x1 : () -> Unit {
    override fun invoke() = Injections.leaveIgnoredSection()
}
