package org.jetbrains.kotlinx.kandy.echarts.layers.context

import org.jetbrains.kotlinx.kandy.echarts.scale.EchartsNonPositionalMappingParameters

// Default parameter block: leaves the mapping parameters unchanged.
internal object AreaContextLineAlphaClosure4 : (EchartsNonPositionalMappingParameters<*, Double>) -> Unit {
    /**
     * Typed for Double alpha values; the empty body means no range or default is imposed here.
     */
    override fun invoke(
        parameters: EchartsNonPositionalMappingParameters<*, Double>,
    ) {
    }
}
