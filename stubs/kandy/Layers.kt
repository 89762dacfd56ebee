// Stand-in for kandy's layers: bars, line, points and pie (see Plot.kt).
package org.jetbrains.kotlinx.kandy.letsplot.layers

import org.jetbrains.kotlinx.kandy.dsl.PlotBuilder
import org.jetbrains.kotlinx.kandy.ir.Layer

class Axis {
    var name: String? = null
}

class PositionalMapping {
    val axis = Axis()
}

class LayerBuilder {
    internal val columns = mutableMapOf<String, String>()
    internal val axisNames = mutableMapOf<String, String?>()

    /**
     * Only the column name and axis title are kept, whereas kandy's positional mappings also take
     * scales and further axis settings.
     */
    fun x(column: String, block: PositionalMapping.() -> Unit = {}) = map("x", column, block)
    fun y(column: String, block: PositionalMapping.() -> Unit = {}) = map("y", column, block)
    fun slice(column: String) {
        columns["slice"] = column
    }

    private fun map(aes: String, column: String, block: PositionalMapping.() -> Unit) {
        columns[aes] = column
        axisNames[aes] = PositionalMapping().apply(block).axis.name
    }
}

private fun PlotBuilder.layer(geom: String, block: LayerBuilder.() -> Unit) {
    val builder = LayerBuilder().apply(block)
    layers += Layer(geom, builder.columns.toMap(), builder.axisNames.toMap())
}

fun PlotBuilder.bars(block: LayerBuilder.() -> Unit) = layer("bars", block)
fun PlotBuilder.line(block: LayerBuilder.() -> Unit) = layer("line", block)
fun PlotBuilder.points(block: LayerBuilder.() -> Unit) = layer("points", block)
fun PlotBuilder.pie(block: LayerBuilder.() -> Unit) = layer("pie", block)
