/*
 * A singleton function over echarts mapping parameters with Number as the second type argument;
 * its empty invoke leaves them unchanged.
 */
package org.jetbrains.kotlinx.kandy.echarts.layers.context

import org.jetbrains.kotlinx.kandy.echarts.scale.EchartsNonPositionalMappingParameters

internal object BackgroundStyleShadowBlurClosure3 : (EchartsNonPositionalMappingParameters<*, Number>) -> Unit {
    override fun invoke(parameters: EchartsNonPositionalMappingParameters<*, Number>) {
    }
}
