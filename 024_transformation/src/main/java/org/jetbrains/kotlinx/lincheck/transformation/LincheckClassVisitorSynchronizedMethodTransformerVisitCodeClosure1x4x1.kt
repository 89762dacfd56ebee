/*
 * Singleton that passes just a code location to Injections.beforeLock; no monitor object reaches
 * this call.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

internal object LincheckClassVisitorSynchronizedMethodTransformerVisitCodeClosure1x4x1 : (Int) -> Unit {
    override fun invoke(codeLocation: Int) = Injections.beforeLock(codeLocation)
}
