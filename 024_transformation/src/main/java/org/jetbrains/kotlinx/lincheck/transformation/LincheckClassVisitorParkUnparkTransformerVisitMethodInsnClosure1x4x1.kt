package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

/**
 * Wraps function which will be called on unpark
 */
internal object LincheckClassVisitorParkUnparkTransformerVisitMethodInsnClosure1x4x1 : (Thread, Int) -> Unit {
    /**
     * The thread and code location are forwarded unchanged; nothing is unparked here directly.
     */
    override fun invoke(thread: Thread, codeLocation: Int) {
        Injections.unpark(thread, codeLocation)
    }
}
