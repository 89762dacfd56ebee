/*
 * Singleton that passes a nullable monitor, without any code location, to Injections.wait.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

internal object LincheckClassVisitorWaitNotifyTransformerVisitMethodInsnClosure1x2x2 : (Any?) -> Unit {
    override fun invoke(monitor: Any?) = Injections.wait(monitor)
}
