/*
 * Combines LayerContext, built on a parent LayerCollectorContext, with SegmentInterface in one
 * open class.
 */
package org.jetbrains.kotlinx.kandy.letsplot.layers.context

import org.jetbrains.kotlinx.kandy.dsl.internal.LayerCollectorContext
import org.jetbrains.kotlinx.kandy.dsl.internal.LayerContext

/**
 * The parent is passed unchanged to LayerContext; open allows subclasses.
 */
open class SegmentContext(parent: LayerCollectorContext) : LayerContext(parent),
    SegmentInterface
