package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

/**
 * Wraps function which will be called before writing a field
 */
internal object LincheckClassVisitorSharedVariableAccessMethodTransformerVisitFieldInsnClosure1x10x1 : (Any?, String, String, Any?, Int) -> Boolean {
    /**
     * The Boolean result of the injection is returned unchanged to the caller; obj may be null.
     */
    override fun invoke(
        obj: Any?,
        ownerName: String,
        fieldName: String,
        value: Any?,
        codeLocation: Int
    ): Boolean = Injections.beforeWriteField(obj, ownerName, fieldName, value, codeLocation)
}
