/*
 * Singleton that passes a nullable monitor object, with no code location, straight to
 * Injections.lock.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

internal object LincheckClassVisitorSynchronizedMethodTransformerVisitCodeClosure1x4x2 : (Any?) -> Unit {
    override fun invoke(monitor: Any?) = Injections.lock(monitor)
}
