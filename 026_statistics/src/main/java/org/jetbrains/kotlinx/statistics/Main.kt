package org.jetbrains.kotlinx.statistics

import java.util.Random

import org.jetbrains.kotlinx.kandy.dsl.plot
import org.jetbrains.kotlinx.statistics.kandy.stattransform.statBin

fun main() {
    // Fixed seed makes the Gaussian sample, and so the binned plot, identical on every run.
    val seed = 1111L
    val random = Random(seed)
    val numPoints = 1000
    // Standard normal draws: mean 0, standard deviation 1.
    val dataset = List(numPoints) { random.nextGaussian() }

    // The plot itself has no columns; the bin statistic works on the sample directly.
    plot(emptyMap()) {
        statBin(dataset) {
        }
    }
}
