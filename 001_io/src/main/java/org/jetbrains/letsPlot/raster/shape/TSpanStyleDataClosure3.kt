/*
 * Mutable property reference to stroke, declared on Figure, so the receiver only has to be a
 * Figure.
 */
package org.jetbrains.letsPlot.raster.shape

import kotlin.jvm.internal.MutablePropertyReference1Impl
import org.jetbrains.letsPlot.commons.values.Color

internal object TSpanStyleDataClosure3 : MutablePropertyReference1Impl(
    Figure::class.java, "stroke", "getStroke()Lorg/jetbrains/letsPlot/commons/values/Color;", 0
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as Figure).stroke
    }

    /**
     * The nullable cast lets null through, storing no stroke color; a non-Color value throws
     * ClassCastException.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as Figure).stroke = value as Color?
    }
}
