/*
 * Turns paired label/value lists into a chart image and returns it as a Base64 PNG string with its
 * pixel size and a one-line summary. The render method checks the input and picks one of four
 * private builders by the type string. Each builder wraps the lists in a two-column data frame and
 * returns a Kandy plot. render then rasterizes that plot and passes the image to encodePng. The
 * object keeps no state between calls, so each call stands alone.
 */
package io.apis.ai.charts

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import org.jetbrains.kotlinx.dataframe.api.toDataFrame
import org.jetbrains.kotlinx.kandy.dsl.plot
import org.jetbrains.kotlinx.kandy.ir.Plot
import org.jetbrains.kotlinx.kandy.letsplot.export.toBufferedImage
import org.jetbrains.kotlinx.kandy.letsplot.feature.layout
import org.jetbrains.kotlinx.kandy.letsplot.layers.bars
import org.jetbrains.kotlinx.kandy.letsplot.layers.line
import org.jetbrains.kotlinx.kandy.letsplot.layers.pie
import org.jetbrains.kotlinx.kandy.letsplot.layers.points

object ChartRenderer {

    /**
     * Ein gerendertes Chart: das Bild steckt als Base64-kodiertes PNG in
     * [pngBase64], die Abmessungen in [width]/[height], dazu eine kurze
     * Zusammenfassung in [summary].
     */
    data class ChartResult(
        val pngBase64: String,
        val width: Int,
        val height: Int,
        val summary: String,
    )

    /**
     * Erzeugt ein Chart und gibt es als PNG-Bild in Base64 zurueck.
     *
     * Das Bild wird mit Kandys `toBufferedImage()` erzeugt und das
     * `BufferedImage` direkt per ImageIO als PNG kodiert, ohne eine Datei
     * zu hinterlassen.
     *
     * @return [ChartResult] mit `pngBase64`, `width`, `height`, `summary`
     */
    fun render(
        type: String,
        title: String?,
        xValues: List<String>,
        yValues: List<Double>,
        xLabel: String?,
        yLabel: String?,
        width: Int = 800,
        height: Int = 500,
    ): ChartResult {
        /**
         * Empty input is rejected before any plot is built, so the caller gets an
         * IllegalArgumentException with this message instead of an empty image.
         */
        require(xValues.isNotEmpty() && yValues.isNotEmpty()) {
            "x und y müssen mindestens einen Wert enthalten"
        }
        /**
         * Each label x[i] is paired with value y[i] in the same data-frame row, so the lengths
         * must match; for example, x=3 and y=2 fails here with both sizes in the message.
         */
        require(xValues.size == yValues.size) {
            "x und y müssen gleich viele Werte haben (x=${xValues.size}, y=${yValues.size})"
        }

        /**
         * Matching is exact and case-sensitive: "Bar" or " bar" falls through to the else branch.
         * All four builders receive the same arguments, so a new chart kind only needs another
         * branch and builder.
         */
        val plot = when (type) {
            "bar" -> barChart(title, xValues, yValues, xLabel, yLabel, width, height)
            "line" -> lineChart(title, xValues, yValues, xLabel, yLabel, width, height)
            "scatter" -> scatterChart(title, xValues, yValues, xLabel, yLabel, width, height)
            "pie" -> pieChart(title, xValues, yValues, xLabel, yLabel, width, height)
            else -> throw IllegalArgumentException(
                "Unbekannter Chart-Typ '$type' (gültig: bar, line, scatter, pie)"
            )
        }

        val image: BufferedImage = plot.toBufferedImage()
        val png = encodePng(image)
        /**
         * Width and height are read from the rendered image, not copied from the requested
         * arguments, so they describe the PNG actually returned.
         */
        return ChartResult(
            pngBase64 = png,
            width = image.width,
            height = image.height,
            summary = "Chart '$type' mit ${xValues.size} Datenpunkten erstellt.",
        )
    }

    private fun encodePng(image: BufferedImage): String {
        // The PNG is built in memory and never touches the file system.
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return Base64.getEncoder().encodeToString(out.toByteArray())
            .trim()
    }

    // ── Kandy-Plots ─────────────────────────────────────────────────
    //
    // Jeder Plot wird aus einer DataFrame mit den Spalten "x"/"y"
    // gebaut. Titel und Groesse kommen ins Layout, die Achsen bekommen
    // die uebergebenen Labels (oder "x"/"y" als Ersatz).

    private fun barChart(
        title: String?, x: List<String>, y: List<Double>,
        xLabel: String?, yLabel: String?, w: Int, h: Int,
    ): Plot {
        // x becomes a column of strings, so the x axis is treated as categories in list order,
        // while y holds the numeric values.
        val df = mapOf(
            "x" to x,
            "y" to y,
        ).toDataFrame()

        return df.plot {
            // A null title becomes an empty string, and w to h passes the requested size into the
            // plot layout.
            layout { this.title = title ?: ""; this.size = w to h }
            bars {
                x("x") { axis.name = xLabel ?: "x" }
                y("y") { axis.name = yLabel ?: "y" }
            }
        }
    }

    /**
     * Because x is categorical, the line joins the points in list order, not by any numeric
     * position.
     */
    private fun lineChart(
        title: String?, x: List<String>, y: List<Double>,
        xLabel: String?, yLabel: String?, w: Int, h: Int,
    ): Plot {
        val df = mapOf(
            "x" to x,
            "y" to y,
        ).toDataFrame()

        return df.plot {
            layout { this.title = title ?: ""; this.size = w to h }
            line {
                x("x") { axis.name = xLabel ?: "x" }
                y("y") { axis.name = yLabel ?: "y" }
            }
        }
    }

    /**
     * Same data and layout as the line chart, but each pair is drawn as a separate point with no
     * connecting line.
     */
    private fun scatterChart(
        title: String?, x: List<String>, y: List<Double>,
        xLabel: String?, yLabel: String?, w: Int, h: Int,
    ): Plot {
        val df = mapOf(
            "x" to x,
            "y" to y,
        ).toDataFrame()

        return df.plot {
            layout { this.title = title ?: ""; this.size = w to h }
            points {
                x("x") { axis.name = xLabel ?: "x" }
                y("y") { axis.name = yLabel ?: "y" }
            }
        }
    }

    private fun pieChart(
        title: String?, x: List<String>, y: List<Double>,
        xLabel: String?, yLabel: String?, w: Int, h: Int,
    ): Plot {
        val df = mapOf(
            "x" to x,
            "y" to y,
        ).toDataFrame()

        return df.plot {
            layout { this.title = title ?: ""; this.size = w to h }
            // Each x label becomes one slice, and its y value sets the slice size relative to the
            // total; for example, y=[1.0, 3.0] gives slices of 25% and 75%.
            pie {
                x("x") { axis.name = xLabel ?: "x" }
                // yLabel is not used for pie charts, because the values go to slice size rather
                // than an axis.
                slice("y")
            }
        }
    }
}
