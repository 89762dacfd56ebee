/*
 * A stateless singleton matching a function of star-projected echarts mapping parameters; calling
 * it returns Unit without side effects.
 */
package org.jetbrains.kotlinx.kandy.echarts.layers.context

import org.jetbrains.kotlinx.kandy.echarts.scale.EchartsNonPositionalMappingParameters

internal object BackgroundStyleShadowBlurClosure2 : (EchartsNonPositionalMappingParameters<*, *>) -> Unit {
    override fun invoke(
        parameters: EchartsNonPositionalMappingParameters<*, *>
    ) {
    }
}
