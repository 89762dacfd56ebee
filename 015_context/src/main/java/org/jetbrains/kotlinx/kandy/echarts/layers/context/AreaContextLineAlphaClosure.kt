package org.jetbrains.kotlinx.kandy.echarts.layers.context

import org.jetbrains.kotlinx.kandy.echarts.scale.EchartsNonPositionalMappingParameters

// Default parameter block: leaves the mapping parameters unchanged.
internal object AreaContextLineAlphaClosure : (EchartsNonPositionalMappingParameters<*, *>) -> Unit {
    /**
     * Empty body is the whole contract: calling this must leave every field of the parameters as
     * the caller set it.
     */
    override fun invoke(
        parameters: EchartsNonPositionalMappingParameters<*, *>,
    ) {
    }
}
