/*
 * Mutable property reference to TSpan.fontWeight; get returns the current weight and set assigns a
 * new one.
 */
package org.jetbrains.letsPlot.raster.shape

import kotlin.jvm.internal.MutablePropertyReference1Impl
import org.jetbrains.letsPlot.core.canvas.FontWeight

internal object TSpanFontClosure3 : MutablePropertyReference1Impl(
    TSpan::class.java, "fontWeight", "getFontWeight()Lorg/jetbrains/letsPlot/core/canvas/FontWeight;", 0
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as TSpan).fontWeight
    }

    /**
     * The value must be a non-null FontWeight; null or another type fails the cast and nothing is
     * assigned.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as TSpan).fontWeight = value as FontWeight
    }
}
