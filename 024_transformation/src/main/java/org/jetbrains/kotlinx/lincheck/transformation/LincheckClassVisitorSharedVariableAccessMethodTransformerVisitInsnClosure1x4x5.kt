/*
 * Stateless singleton with no arguments; invoking it only calls Injections.afterWrite, and no
 * value passes through.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

internal object LincheckClassVisitorSharedVariableAccessMethodTransformerVisitInsnClosure1x4x5 : () -> Unit {
    override fun invoke() = Injections.afterWrite()
}
