/*
 * A singleton function for echarts mapping parameters with any type arguments; invoke returns Unit
 * and ignores its input.
 */
package org.jetbrains.kotlinx.kandy.echarts.layers.context

import org.jetbrains.kotlinx.kandy.echarts.scale.EchartsNonPositionalMappingParameters

internal object BackgroundStyleShadowColorClosure2 : (EchartsNonPositionalMappingParameters<*, *>) -> Unit {
    override fun invoke(
        parameters: EchartsNonPositionalMappingParameters<*, *>
    ) {
    }
}
