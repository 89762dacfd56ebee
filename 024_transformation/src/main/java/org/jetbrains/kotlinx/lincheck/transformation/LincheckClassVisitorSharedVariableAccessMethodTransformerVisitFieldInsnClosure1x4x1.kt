package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

/**
 * Wraps function which will be called before reading a static field
 */
internal object LincheckClassVisitorSharedVariableAccessMethodTransformerVisitFieldInsnClosure1x4x1 : (String, String, Int) -> Unit {
    /**
     * No object argument, since a static field has no instance; the result is Unit.
     */
    override fun invoke(
        ownerName: String,
        fieldName: String,
        codeLocation: Int
    ) = Injections.beforeReadFieldStatic(ownerName, fieldName, codeLocation)
}
