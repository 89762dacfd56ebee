/*
 * Wraps a JniMath receiver as a seven-argument function value. The untyped invoke casts its
 * arguments and calls the typed overload, which forwards to the receiver's sin method.
 */
package org.jetbrains.kotlinx.multik.jni

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to JniMath.sin on the given receiver.
internal class NativeMathSinReference(receiver: Any?) : FunctionReferenceImpl(
    7,
    receiver,
    JniMath::class.java,
    "sin",
    "sin(Ljava/lang/Object;II[I[I[DI)Z",
    0
), Function7<Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?> {
    operator fun invoke(
        p1: Any, p2: Int, p3: Int, p4: IntArray, p5: IntArray?, p6: DoubleArray, p7: Int
    ): Boolean {
        // A constructor receiver that is not a JniMath fails here with ClassCastException.
        return (this.receiver as JniMath).sin(p1, p2, p3, p4, p5, p6, p7)
    }

    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?, p5: Any?, p6: Any?, p7: Any?): Any {
        // A null first argument throws NullPointerException, and only the fifth may be null. Any
        // Number works for the Int slots, so 2.9 becomes 2.
        return this.invoke(p1!!, (p2 as Number).toInt(), (p3 as Number).toInt(), p4 as IntArray, p5 as IntArray?, p6 as DoubleArray, (p7 as Number).toInt())
    }
}
