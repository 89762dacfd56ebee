package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

/**
 * Wraps function which will be called after reading
 */
internal object LincheckClassVisitorSharedVariableAccessMethodTransformerInvokeAfterReadClosure : (Any?) -> Unit {
    /**
     * Receives the value already read and forwards it unchanged, null included.
     */
    override fun invoke(value: Any?) {
        Injections.afterRead(value)
    }
}
