/*
 * Mutable property reference to TSpan.dy, a Float offset read and written through an untyped
 * receiver.
 */
package org.jetbrains.letsPlot.raster.shape

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object TSpanOnPropertyChangedClosure4 : MutablePropertyReference1Impl(
    TSpan::class.java, "dy", "getDy()F", 0
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as TSpan).dy
    }

    /**
     * Any Number is narrowed with toFloat, e.g. an Int 4 stores 4.0f; null fails the cast.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as TSpan).dy = (value as Number).toFloat()
    }
}
