/*
 * Singleton that forwards a nullable monitor and then a code location to Injections.unlock,
 * returning Unit.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

internal object LincheckClassVisitorSynchronizedMethodTransformerVisitInsnClosure1x2x1 : (Any?, Int) -> Unit {
    override fun invoke(monitor: Any?, codeLocation: Int) = Injections.unlock(monitor, codeLocation)
}
