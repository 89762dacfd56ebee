/*
 * Mutable property reference to TSpan.baselineShift, whose type is the BaselineShift type nested
 * in Text.
 */
package org.jetbrains.letsPlot.raster.shape

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object TSpanOnPropertyChangedClosure3 : MutablePropertyReference1Impl(
    TSpan::class.java,
    "baselineShift",
    "getBaselineShift()Lorg/jetbrains/letsPlot/raster/shape/Text\$BaselineShift;",
    0
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as TSpan).baselineShift
    }

    /**
     * Only a non-null Text.BaselineShift is accepted; null or any other value fails the cast and
     * leaves the property unchanged.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as TSpan).baselineShift = value as Text.BaselineShift
    }
}
