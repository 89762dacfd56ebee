// Stand-in for kandy's plot DSL entry point (see Plot.kt).
package org.jetbrains.kotlinx.kandy.dsl

import org.jetbrains.kotlinx.dataframe.DataFrame
import org.jetbrains.kotlinx.kandy.ir.Layer
import org.jetbrains.kotlinx.kandy.ir.Plot

class PlotBuilder(val data: DataFrame<*>) {
    var title: String = ""
    var size: Pair<Int, Int> = 600 to 400
    val layers = mutableListOf<Layer>()
}

fun DataFrame<*>.plot(block: PlotBuilder.() -> Unit): Plot {
    val builder = PlotBuilder(this).apply(block)
    return Plot(this, builder.layers.toList(), builder.title, builder.size)
}
