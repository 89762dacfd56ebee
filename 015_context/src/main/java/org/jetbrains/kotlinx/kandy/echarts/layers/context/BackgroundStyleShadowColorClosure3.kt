/*
 * A singleton function over echarts mapping parameters whose second type argument is Color;
 * invoking it leaves the parameters untouched.
 */
package org.jetbrains.kotlinx.kandy.echarts.layers.context

import org.jetbrains.kotlinx.kandy.echarts.scale.EchartsNonPositionalMappingParameters
import org.jetbrains.kotlinx.kandy.util.color.Color

internal object BackgroundStyleShadowColorClosure3 : (EchartsNonPositionalMappingParameters<*, Color>) -> Unit {
    override fun invoke(parameters: EchartsNonPositionalMappingParameters<*, Color>) {
    }
}
