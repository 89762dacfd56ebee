package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

/**
 * Wraps function which will be called on park
 */
internal object LincheckClassVisitorParkUnparkTransformerVisitMethodInsnClosure1x2x1 : (Int) -> Unit {
    /**
     * The code location is forwarded unchanged; this wrapper does not park anything itself.
     */
    override fun invoke(codeLocation: Int) {
        Injections.park(codeLocation)
    }
}
