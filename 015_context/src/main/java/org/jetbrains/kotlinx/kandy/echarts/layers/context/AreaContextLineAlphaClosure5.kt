package org.jetbrains.kotlinx.kandy.echarts.layers.context

import org.jetbrains.kotlinx.kandy.echarts.scale.EchartsNonPositionalMappingParameters

// Default parameter block: leaves the mapping parameters unchanged.
internal object AreaContextLineAlphaClosure5 : (EchartsNonPositionalMappingParameters<*, *>) -> Unit {
    /**
     * A singleton no-op, so passing it as a default allocates nothing and can be shared freely
     * across calls.
     */
    override fun invoke(
        parameters: EchartsNonPositionalMappingParameters<*, *>,
    ) {
    }
}
