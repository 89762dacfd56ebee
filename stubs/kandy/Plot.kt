// Stand-in for the kandy plotting library (not served by any registry here): only the members
// that io.apis.ai.charts.ChartRenderer calls. The plot is drawn by JFreeChart (see Export.kt).
package org.jetbrains.kotlinx.kandy.ir

import org.jetbrains.kotlinx.dataframe.DataFrame

/** One geometry of a plot: its kind and which data-frame column feeds each aesthetic. */
class Layer(val geom: String, val columns: Map<String, String>, val axisNames: Map<String, String?>)

/** A finished plot: the data, its layers and the layout. */
class Plot(val data: DataFrame<*>, val layers: List<Layer>, val title: String, val size: Pair<Int, Int>)
