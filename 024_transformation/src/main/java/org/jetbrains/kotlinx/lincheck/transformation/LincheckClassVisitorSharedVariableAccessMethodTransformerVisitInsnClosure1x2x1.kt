/*
 * Singleton function that forwards an array, index and code location to
 * Injections.beforeReadArray, returning its Boolean result unchanged.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

internal object LincheckClassVisitorSharedVariableAccessMethodTransformerVisitInsnClosure1x2x1 : (Any?, Int, Int) -> Boolean {
    override fun invoke(array: Any?, index: Int, codeLocation: Int) =
        Injections.beforeReadArray(array, index, codeLocation)
}
