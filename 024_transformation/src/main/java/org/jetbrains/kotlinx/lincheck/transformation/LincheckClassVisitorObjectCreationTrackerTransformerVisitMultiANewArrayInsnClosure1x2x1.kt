package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

/**
 * Wraps function which will be called after multi-dimensional array creation
 */
internal object LincheckClassVisitorObjectCreationTrackerTransformerVisitMultiANewArrayInsnClosure1x2x1 : (Any?) -> Unit {
    /**
     * The whole array is reported as one object, just as for a single allocation.
     */
    override fun invoke(obj: Any?) {
        Injections.afterNewObjectCreation(obj)
    }
}
