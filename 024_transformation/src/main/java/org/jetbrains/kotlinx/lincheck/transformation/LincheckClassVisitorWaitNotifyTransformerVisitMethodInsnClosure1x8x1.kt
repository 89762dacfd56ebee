/*
 * Singleton that forwards a nullable monitor and its code location, in that order, to
 * Injections.notify.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

internal object LincheckClassVisitorWaitNotifyTransformerVisitMethodInsnClosure1x8x1 : (Any?, Int) -> Unit {
    override fun invoke(monitor: Any?, codeLocation: Int) = Injections.notify(monitor, codeLocation)
}
