/*
 * Holds four optional lists (symbol sizes, colors, color alphas and symbol names) as one
 * serializable value.
 */
package org.jetbrains.kotlinx.ggdsl.echarts

import kotlinx.serialization.Serializable
import org.jetbrains.kotlinx.ggdsl.echarts.util.color.EchartsColorOption
import org.jetbrains.kotlinx.ggdsl.echarts.util.color.EchartsColorOptionSerializer

/**
 * Every property defaults to null, so any subset can be given; each color element is serialized
 * with EchartsColorOptionSerializer.
 */
@Serializable
data class InRange
    (
    val symbolSize: List<Double>? = null,
    val color: List<@Serializable(with = EchartsColorOptionSerializer::class) EchartsColorOption>? = null,
    val colorAlpha: List<Double>? = null,
    val symbol: List<String>? = null,
)
