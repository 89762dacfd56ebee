/*
 * Mutable property reference to TSpan.fontStyle; get returns the current style and set assigns a
 * new one.
 */
package org.jetbrains.letsPlot.raster.shape

import kotlin.jvm.internal.MutablePropertyReference1Impl
import org.jetbrains.letsPlot.core.canvas.FontStyle

internal object TSpanFontClosure4 : MutablePropertyReference1Impl(
    TSpan::class.java, "fontStyle", "getFontStyle()Lorg/jetbrains/letsPlot/core/canvas/FontStyle;", 0
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as TSpan).fontStyle
    }

    /**
     * The value must be a non-null FontStyle; null or another type fails the cast and nothing is
     * assigned.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as TSpan).fontStyle = value as FontStyle
    }
}
