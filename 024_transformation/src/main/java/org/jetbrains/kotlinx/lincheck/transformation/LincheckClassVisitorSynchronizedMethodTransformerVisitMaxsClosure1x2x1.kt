/*
 * Singleton whose invocation hands its nullable monitor and code location, unchanged and in order,
 * to Injections.unlock.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

internal object LincheckClassVisitorSynchronizedMethodTransformerVisitMaxsClosure1x2x1 : (Any?, Int) -> Unit {
    override fun invoke(monitor: Any?, codeLocation: Int) = Injections.unlock(monitor, codeLocation)
}
