/*
 * Singleton that forwards a nullable monitor and its code location to Injections.notifyAll,
 * keeping no state between calls.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

internal object LincheckClassVisitorWaitNotifyTransformerVisitMethodInsnClosure1x10x1 : (Any?, Int) -> Unit {
    override fun invoke(monitor: Any?, codeLocation: Int) = Injections.notifyAll(monitor, codeLocation)
}
