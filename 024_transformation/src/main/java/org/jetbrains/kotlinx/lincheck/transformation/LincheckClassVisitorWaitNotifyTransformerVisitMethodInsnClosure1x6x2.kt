/*
 * Singleton passing only its nullable monitor to Injections.waitWithTimeout, so no timeout amount
 * reaches that call.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

internal object LincheckClassVisitorWaitNotifyTransformerVisitMethodInsnClosure1x6x2 : (Any?) -> Unit {
    override fun invoke(monitor: Any?) = Injections.waitWithTimeout(monitor)
}
