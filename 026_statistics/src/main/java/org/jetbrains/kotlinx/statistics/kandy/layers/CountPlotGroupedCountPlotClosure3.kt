/*
 * Provides another shared configuration step for a grouped count-plot layer builder that leaves
 * the builder untouched.
 */
package org.jetbrains.kotlinx.statistics.kandy.layers

import org.jetbrains.kotlinx.statistics.kandy.layers.context.CountPlotLayerGroupedBuilder

object CountPlotGroupedCountPlotClosure3 : (CountPlotLayerGroupedBuilder) -> Unit {
    /**
     * The body is empty, so invoking it sets nothing on the builder.
     */
    override fun invoke(builder: CountPlotLayerGroupedBuilder) {}
}
