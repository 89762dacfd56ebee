/*
 * Mutable property reference to TSpan.fontSize, a Float read and written through an untyped
 * receiver.
 */
package org.jetbrains.letsPlot.raster.shape

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object TSpanFontClosure5 : MutablePropertyReference1Impl(
    TSpan::class.java, "fontSize", "getFontSize()F", 0
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as TSpan).fontSize
    }

    /**
     * Any Number is accepted and narrowed, e.g. a Double 12.5 stores 12.5f and an Int 3 stores
     * 3.0f.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as TSpan).fontSize = (value as Number).toFloat()
    }
}
