/*
 * Provides a single shared no-op configuration step for a grouped count-plot layer builder.
 */
package org.jetbrains.kotlinx.statistics.kandy.layers

import org.jetbrains.kotlinx.statistics.kandy.layers.context.CountPlotLayerGroupedBuilder

/**
 * Implementing the function type lets this object be passed wherever a builder lambda is accepted.
 */
object CountPlotGroupedCountPlotClosure2 : (CountPlotLayerGroupedBuilder) -> Unit {
    override fun invoke(builder: CountPlotLayerGroupedBuilder) {}
}
