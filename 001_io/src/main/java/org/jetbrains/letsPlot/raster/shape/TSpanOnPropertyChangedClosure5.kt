/*
 * Mutable property reference to TSpan.fontScale, a Float read and written through an untyped
 * receiver cast to TSpan.
 */
package org.jetbrains.letsPlot.raster.shape

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object TSpanOnPropertyChangedClosure5 : MutablePropertyReference1Impl(
    TSpan::class.java, "fontScale", "getFontScale()F", 0
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as TSpan).fontScale
    }

    /**
     * Any Number is converted with toFloat, so a Double 0.75 stores 0.75f; a null value fails the
     * cast.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as TSpan).fontScale = (value as Number).toFloat()
    }
}
