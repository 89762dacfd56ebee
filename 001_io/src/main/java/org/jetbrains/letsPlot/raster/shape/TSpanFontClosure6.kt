/*
 * Mutable property reference to TSpan.fontScale, a Float read and written through an untyped
 * receiver.
 */
package org.jetbrains.letsPlot.raster.shape

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object TSpanFontClosure6 : MutablePropertyReference1Impl(
    TSpan::class.java, "fontScale", "getFontScale()F", 0
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as TSpan).fontScale
    }

    /**
     * Any Number type is taken and converted with toFloat, so a Double 1.5 stores 1.5f; null fails
     * the cast.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as TSpan).fontScale = (value as Number).toFloat()
    }
}
