package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

/**
 * Wraps function which will be called after new object creation
 */
internal object LincheckClassVisitorObjectCreationTrackerTransformerVisitIntInsnClosure1x2x1 : (Any?) -> Unit {
    /**
     * Takes the object after creation and passes it on unchanged, null included.
     */
    override fun invoke(obj: Any?) {
        Injections.afterNewObjectCreation(obj)
    }
}
