/*
 * One shared function instance taking star-projected echarts mapping parameters; invoke has an
 * empty body, so calling it changes nothing.
 */
package org.jetbrains.kotlinx.kandy.echarts.layers.context

import org.jetbrains.kotlinx.kandy.echarts.scale.EchartsNonPositionalMappingParameters

internal object BackgroundStyleShadowColorClosure5 : (EchartsNonPositionalMappingParameters<*, *>) -> Unit {
    override fun invoke(parameters: EchartsNonPositionalMappingParameters<*, *>) {
    }
}
