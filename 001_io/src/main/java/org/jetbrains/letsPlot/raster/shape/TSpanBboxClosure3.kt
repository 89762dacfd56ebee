/*
 * Read-only property reference to TSpan.font: get casts the untyped receiver to TSpan and returns
 * its font.
 */
package org.jetbrains.letsPlot.raster.shape

import kotlin.jvm.internal.PropertyReference1Impl

internal object TSpanBboxClosure3 : PropertyReference1Impl(
    TSpan::class.java, "font", "getFont()Lorg/jetbrains/letsPlot/core/canvas/Font;", 0
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as TSpan).font
    }
}
