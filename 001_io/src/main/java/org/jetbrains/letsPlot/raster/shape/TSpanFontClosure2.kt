/*
 * Mutable property reference to TSpan.fontFamily, read and written through an untyped receiver
 * cast to TSpan.
 */
package org.jetbrains.letsPlot.raster.shape

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object TSpanFontClosure2 : MutablePropertyReference1Impl(
    TSpan::class.java, "fontFamily", "getFontFamily()Ljava/util/List;", 0
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as TSpan).fontFamily
    }

    /**
     * Because of erasure, the cast only checks that the value is a List; its element types are not
     * verified here.
     */
    @Suppress("UNCHECKED_CAST")
    override fun set(receiver: Any?, value: Any?) {
        (receiver as TSpan).fontFamily = value as List<String>
    }
}
