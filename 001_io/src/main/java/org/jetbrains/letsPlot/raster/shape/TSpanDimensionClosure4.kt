/*
 * Mutable property reference to Node.peer; get and set cast the receiver to Node, so any Node
 * subtype works as receiver.
 */
package org.jetbrains.letsPlot.raster.shape

import kotlin.jvm.internal.MutablePropertyReference1Impl
import org.jetbrains.letsPlot.raster.mapping.svg.SvgCanvasPeer

internal object TSpanDimensionClosure4 : MutablePropertyReference1Impl(
    Node::class.java, "peer", "getPeer()Lorg/jetbrains/letsPlot/raster/mapping/svg/SvgCanvasPeer;", 0
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as Node).peer
    }

    /**
     * Null passes the nullable cast and is stored as the peer; a receiver that is not a Node
     * throws ClassCastException.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as Node).peer = value as SvgCanvasPeer?
    }
}
