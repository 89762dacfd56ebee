/*
 * Singleton function value that hands class name, field name, value and code location, in that
 * order, to Injections.beforeWriteFieldStatic.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

internal object LincheckClassVisitorSharedVariableAccessMethodTransformerVisitFieldInsnClosure1x8x1 : (String?, String?, Any?, Int) -> Unit {
    override fun invoke(className: String?, fieldName: String?, value: Any?, codeLocation: Int) =
        Injections.beforeWriteFieldStatic(className, fieldName, value, codeLocation)
}
