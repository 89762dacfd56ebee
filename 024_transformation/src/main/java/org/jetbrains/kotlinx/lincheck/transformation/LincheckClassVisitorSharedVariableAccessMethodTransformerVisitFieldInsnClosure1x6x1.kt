package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

/**
 * Wraps function which will be called before reading a field
 */
internal object LincheckClassVisitorSharedVariableAccessMethodTransformerVisitFieldInsnClosure1x6x1 : (Any?, String, String, Int) -> Boolean {
    /**
     * The Boolean result of the injection is returned unchanged to the caller; obj may be null.
     */
    override fun invoke(obj: Any?, ownerName: String, fieldName: String, codeLocation: Int): Boolean =
        Injections.beforeReadField(obj, ownerName, fieldName, codeLocation)
}
