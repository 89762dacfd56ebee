// Stand-in for kandy's image export (see Plot.kt): draws the plot's first layer with JFreeChart.
package org.jetbrains.kotlinx.kandy.letsplot.export

import java.awt.image.BufferedImage
import org.jfree.chart.ChartFactory
import org.jfree.chart.renderer.category.LineAndShapeRenderer
import org.jfree.data.category.DefaultCategoryDataset
import org.jfree.data.general.DefaultPieDataset
import org.jetbrains.kotlinx.kandy.ir.Plot

fun Plot.toBufferedImage(): BufferedImage {
    // Only the first layer is drawn, and a plot with no layers throws; kandy renders every layer
    // through Lets-Plot, not JFreeChart.
    val layer = layers.first()
    fun values(aes: String): List<Any?> = data[layer.columns.getValue(aes)].values().toList()
    val xs = values("x").map { it.toString() }
    val chart = if (layer.geom == "pie") {
        val dataset = DefaultPieDataset<String>()
        xs.zip(values("slice")).forEach { (x, y) -> dataset.setValue(x, (y as Number).toDouble()) }
        ChartFactory.createPieChart(title, dataset)
    } else {
        val dataset = DefaultCategoryDataset()
        val series = layer.axisNames["y"] ?: "y"
        xs.zip(values("y")).forEach { (x, y) -> dataset.addValue(y as Number, series, x) }
        val xName = layer.axisNames["x"]
        when (layer.geom) {
            "bars" -> ChartFactory.createBarChart(title, xName, series, dataset)
            else -> ChartFactory.createLineChart(title, xName, series, dataset).also {
                if (layer.geom == "points") it.categoryPlot.renderer = LineAndShapeRenderer(false, true)
            }
        }
    }
    return chart.createBufferedImage(size.first, size.second)
}
