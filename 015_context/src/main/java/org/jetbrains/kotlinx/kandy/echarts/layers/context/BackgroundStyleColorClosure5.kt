/*
 * A singleton function for star-projected echarts mapping parameters; because invoke is empty, the
 * argument is left as received.
 */
package org.jetbrains.kotlinx.kandy.echarts.layers.context

import org.jetbrains.kotlinx.kandy.echarts.scale.EchartsNonPositionalMappingParameters

internal object BackgroundStyleColorClosure5 : (EchartsNonPositionalMappingParameters<*, *>) -> Unit {
    override fun invoke(
        parameters: EchartsNonPositionalMappingParameters<*, *>
    ) {
    }
}
