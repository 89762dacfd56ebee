package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

/**
 * Wraps function which will be called after object creation
 */
internal object LincheckClassVisitorObjectCreationTrackerTransformerVisitTypeInsnClosure1x4x1 : (Any?) -> Unit {
    /**
     * Pairs with the before-creation hook, which reported only the class name.
     */
    override fun invoke(obj: Any?) {
        Injections.afterNewObjectCreation(obj)
    }
}
