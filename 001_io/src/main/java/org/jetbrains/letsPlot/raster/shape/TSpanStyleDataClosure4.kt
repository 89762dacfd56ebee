/*
 * Mutable property reference to Figure.strokeWidth, a Float read and written through an untyped
 * receiver.
 */
package org.jetbrains.letsPlot.raster.shape

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object TSpanStyleDataClosure4 : MutablePropertyReference1Impl(
    Figure::class.java, "strokeWidth", "getStrokeWidth()F", 0
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as Figure).strokeWidth
    }

    /**
     * Any Number is narrowed with toFloat, e.g. a Double 2.5 stores 2.5f; null fails the cast.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as Figure).strokeWidth = (value as Number).toFloat()
    }
}
