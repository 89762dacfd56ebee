/*
 * Singleton function that forwards an array, index, value and code location to
 * Injections.beforeWriteArray, returning its Boolean result unchanged.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

internal object LincheckClassVisitorSharedVariableAccessMethodTransformerVisitInsnClosure1x4x1 : (Any?, Int, Any?, Int) -> Boolean {
    override fun invoke(array: Any?, index: Int, value: Any?, codeLocation: Int) =
        Injections.beforeWriteArray(array, index, value, codeLocation)
}
