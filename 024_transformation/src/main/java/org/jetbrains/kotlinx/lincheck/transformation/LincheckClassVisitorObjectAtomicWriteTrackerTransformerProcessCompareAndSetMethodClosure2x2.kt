package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

/**
 * Wraps function which will be called on write to object field or array cell.
 */
internal object LincheckClassVisitorObjectAtomicWriteTrackerTransformerProcessCompareAndSetMethodClosure2x2 : (Any?, Any?) -> Unit {
    /**
     * Forwards both arguments unchanged; null for either is passed through as is, with no check
     * here.
     */
    override fun invoke(obj: Any?, value: Any?) {
        Injections.onWriteToObjectFieldOrArrayCell(obj, value)
    }
}
