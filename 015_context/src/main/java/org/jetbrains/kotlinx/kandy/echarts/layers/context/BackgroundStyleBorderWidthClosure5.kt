/*
 * A singleton function accepting echarts mapping parameters of any type arguments; invoking it
 * returns Unit and alters nothing.
 */
package org.jetbrains.kotlinx.kandy.echarts.layers.context

import org.jetbrains.kotlinx.kandy.echarts.scale.EchartsNonPositionalMappingParameters

internal object BackgroundStyleBorderWidthClosure5 : (EchartsNonPositionalMappingParameters<*, *>) -> Unit {
    override fun invoke(
        parameters: EchartsNonPositionalMappingParameters<*, *>
    ) {
    }
}
