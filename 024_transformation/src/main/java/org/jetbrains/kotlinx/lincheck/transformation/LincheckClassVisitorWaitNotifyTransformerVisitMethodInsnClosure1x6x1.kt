/*
 * Singleton whose single argument, a code location, goes unchanged to Injections.beforeWait; it
 * returns Unit.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

internal object LincheckClassVisitorWaitNotifyTransformerVisitMethodInsnClosure1x6x1 : (Int) -> Unit {
    override fun invoke(codeLocation: Int) = Injections.beforeWait(codeLocation)
}
