// Stand-in for kandy's layout feature (see Plot.kt).
package org.jetbrains.kotlinx.kandy.letsplot.feature

import org.jetbrains.kotlinx.kandy.dsl.PlotBuilder

/**
 * Only title and size exist here; kandy's layout also offers subtitle and caption.
 */
class Layout {
    var title: String? = null
    var size: Pair<Int, Int>? = null
}

fun PlotBuilder.layout(block: Layout.() -> Unit) {
    val layout = Layout().apply(block)
    layout.title?.let { title = it }
    layout.size?.let { size = it }
}
