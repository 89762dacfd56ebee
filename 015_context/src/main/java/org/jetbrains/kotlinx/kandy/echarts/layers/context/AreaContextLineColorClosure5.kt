package org.jetbrains.kotlinx.kandy.echarts.layers.context

import org.jetbrains.kotlinx.kandy.echarts.scale.EchartsNonPositionalMappingParameters

// Default parameter block: leaves the mapping parameters unchanged.
internal object AreaContextLineColorClosure5 : (EchartsNonPositionalMappingParameters<*, *>) -> Unit {
    /**
     * Shared stateless object: invoking it repeatedly or concurrently has no effect on the
     * parameters.
     */
    override fun invoke(
        parameters: EchartsNonPositionalMappingParameters<*, *>,
    ) {
    }
}
