/*
 * Mutable property reference to fill, declared on Figure, so the receiver only has to be a Figure.
 */
package org.jetbrains.letsPlot.raster.shape

import kotlin.jvm.internal.MutablePropertyReference1Impl
import org.jetbrains.letsPlot.commons.values.Color

internal object TSpanStyleDataClosure2 : MutablePropertyReference1Impl(
    Figure::class.java, "fill", "getFill()Lorg/jetbrains/letsPlot/commons/values/Color;", 0
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as Figure).fill
    }

    /**
     * The nullable cast lets null through, storing no fill color; a non-Color value throws
     * ClassCastException.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as Figure).fill = value as Color?
    }
}
