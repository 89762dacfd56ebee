/*
 * Stateless singleton taking no arguments, whose every invocation calls Injections.afterWrite and
 * returns Unit.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

internal object LincheckClassVisitorSharedVariableAccessMethodTransformerVisitFieldInsnClosure1x8x2 : () -> Unit {
    override fun invoke() = Injections.afterWrite()
}
