/*
 * Mutable property reference to the peer property, declared on Node rather than TSpan, so any Node
 * receiver passes the cast.
 */
package org.jetbrains.letsPlot.raster.shape

import kotlin.jvm.internal.MutablePropertyReference1Impl
import org.jetbrains.letsPlot.raster.mapping.svg.SvgCanvasPeer

internal object TSpanBboxClosure5 : MutablePropertyReference1Impl(
    Node::class.java, "peer", "getPeer()Lorg/jetbrains/letsPlot/raster/mapping/svg/SvgCanvasPeer;", 0
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as Node).peer
    }

    /**
     * A null value is accepted and stored as the peer; a non-Node receiver or a non-peer value
     * fails its cast.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as Node).peer = value as SvgCanvasPeer?
    }
}
