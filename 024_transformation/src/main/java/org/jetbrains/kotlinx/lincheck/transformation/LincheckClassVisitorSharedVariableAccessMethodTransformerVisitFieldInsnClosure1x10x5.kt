package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

/**
 * Wraps function which will be called after writing
 */
internal object LincheckClassVisitorSharedVariableAccessMethodTransformerVisitFieldInsnClosure1x10x5 : () -> Unit {
    /**
     * Takes no arguments, so nothing about the write is passed along here.
     */
    override fun invoke() {
        Injections.afterWrite()
    }
}
