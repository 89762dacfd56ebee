/*
 * One shared function object for echarts mapping parameters of any type arguments, whose invoke
 * does nothing with them.
 */
package org.jetbrains.kotlinx.kandy.echarts.layers.context

import org.jetbrains.kotlinx.kandy.echarts.scale.EchartsNonPositionalMappingParameters

internal object BackgroundStyleShadowBlurClosure5 : (EchartsNonPositionalMappingParameters<*, *>) -> Unit {
    override fun invoke(parameters: EchartsNonPositionalMappingParameters<*, *>) {
    }
}
