package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

/**
 * Wraps function which will be called before reading a static final field
 */
internal object LincheckClassVisitorSharedVariableAccessMethodTransformerVisitFieldInsnClosure1x2x1 : (String) -> Unit {
    /**
     * Only the field name is passed, with no owner or code location.
     */
    override fun invoke(fieldName: String) {
        Injections.beforeReadFinalFieldStatic(fieldName)
    }
}
