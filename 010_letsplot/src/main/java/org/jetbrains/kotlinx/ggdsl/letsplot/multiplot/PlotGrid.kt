/*
 * Holds plots arranged in a grid of nCol columns with fixed cell sizes; gaps default to 0
 * horizontally and 50 vertically.
 */
package org.jetbrains.kotlinx.ggdsl.letsplot.multiplot

import kotlinx.serialization.Serializable
import org.jetbrains.kotlinx.ggdsl.ir.Plot

/**
 * The kotlinx serializer generated here also needs Plot to be serializable.
 */
@Serializable
public data class PlotGrid(
    public val items: List<Plot>,
    val nCol: Int,
    public val cellWidth: Int,
    public val cellHeight: Int,
    public val hGap: Int = 0,
    public val vGap: Int = 50,
    public val fit: Boolean = false,
) {
    public companion object
}
