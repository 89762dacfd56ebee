package org.jetbrains.kotlinx.kandy.echarts.layers.context

import org.jetbrains.kotlinx.kandy.echarts.scale.EchartsNonPositionalMappingParameters

// Default parameter block: leaves the mapping parameters unchanged.
internal object AreaContextLineAlphaClosure2 : (EchartsNonPositionalMappingParameters<*, *>) -> Unit {
    /**
     * Intentionally a no-op, so applying this default adds nothing and the mapping keeps its given
     * settings.
     */
    override fun invoke(
        parameters: EchartsNonPositionalMappingParameters<*, *>,
    ) {
    }
}
