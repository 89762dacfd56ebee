/*
 * Mutable property reference to TSpan.text, with get and set both going through an untyped
 * receiver.
 */
package org.jetbrains.letsPlot.raster.shape

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object TSpanDimensionClosure2 : MutablePropertyReference1Impl(
    TSpan::class.java, "text", "getText()Ljava/lang/String;", 0
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as TSpan).text
    }

    /**
     * The value must be a non-null String; a null or any other type fails the cast before
     * assignment.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as TSpan).text = value as String
    }
}
