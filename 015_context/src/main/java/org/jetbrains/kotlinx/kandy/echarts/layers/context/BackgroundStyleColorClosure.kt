/*
 * Supplies a stateless function object for echarts mapping parameters with any type arguments,
 * whose call has no effect.
 */
package org.jetbrains.kotlinx.kandy.echarts.layers.context

import org.jetbrains.kotlinx.kandy.echarts.scale.EchartsNonPositionalMappingParameters

internal object BackgroundStyleColorClosure : (EchartsNonPositionalMappingParameters<*, *>) -> Unit {
    override fun invoke(
        parameters: EchartsNonPositionalMappingParameters<*, *>
    ) {
    }
}
