/*
 * A singleton function over echarts mapping parameters with Color as the second type argument; its
 * empty invoke configures nothing.
 */
package org.jetbrains.kotlinx.kandy.echarts.layers.context

import org.jetbrains.kotlinx.kandy.echarts.scale.EchartsNonPositionalMappingParameters
import org.jetbrains.kotlinx.kandy.util.color.Color

internal object BackgroundStyleColorClosure3 : (EchartsNonPositionalMappingParameters<*, Color>) -> Unit {
    override fun invoke(
        parameters: EchartsNonPositionalMappingParameters<*, Color>
    ) {
    }
}
