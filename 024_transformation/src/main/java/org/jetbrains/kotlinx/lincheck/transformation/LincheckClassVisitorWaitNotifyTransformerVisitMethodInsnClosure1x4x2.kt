/*
 * Singleton that forwards only a nullable monitor to Injections.waitWithTimeout; no timeout value
 * is passed along.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

internal object LincheckClassVisitorWaitNotifyTransformerVisitMethodInsnClosure1x4x2 : (Any?) -> Unit {
    override fun invoke(monitor: Any?) = Injections.waitWithTimeout(monitor)
}
