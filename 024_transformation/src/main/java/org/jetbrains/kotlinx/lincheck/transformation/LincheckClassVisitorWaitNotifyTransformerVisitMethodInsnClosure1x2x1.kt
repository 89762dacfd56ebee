/*
 * Singleton taking only a code location, which it forwards unchanged to Injections.beforeWait,
 * returning Unit.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

internal object LincheckClassVisitorWaitNotifyTransformerVisitMethodInsnClosure1x2x1 : (Int) -> Unit {
    override fun invoke(codeLocation: Int) = Injections.beforeWait(codeLocation)
}
