/*
 * Read-only property reference to TSpan.baseline; get casts the receiver to TSpan and returns the
 * double boxed as Any.
 */
package org.jetbrains.letsPlot.raster.shape

import kotlin.jvm.internal.PropertyReference1Impl

internal object TSpanBboxClosure4 : PropertyReference1Impl(
    TSpan::class.java, "baseline", "getBaseline()D", 0
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as TSpan).baseline
    }
}
