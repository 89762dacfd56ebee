package org.jetbrains.kotlinx.lincheck.transformation

import sun.nio.ch.lincheck.Injections

/**
 * Wraps function which will be called before object creation
 */
internal object LincheckClassVisitorObjectCreationTrackerTransformerVisitTypeInsnClosure1x2x1 : (String) -> Unit {
    /**
     * Only the class name is passed, since the object does not exist yet.
     */
    override fun invoke(className: String) {
        Injections.beforeNewObjectCreation(className)
    }
}
