/*
 * A singleton usable wherever a function taking Color-valued echarts mapping parameters is
 * expected; its invoke reads and changes nothing.
 */
package org.jetbrains.kotlinx.kandy.echarts.layers.context

import org.jetbrains.kotlinx.kandy.echarts.scale.EchartsNonPositionalMappingParameters
import org.jetbrains.kotlinx.kandy.util.color.Color

internal object BackgroundStyleBorderWidthClosure3 : (EchartsNonPositionalMappingParameters<*, Color>) -> Unit {
    override fun invoke(
        parameters: EchartsNonPositionalMappingParameters<*, Color>
    ) {
    }
}
