package org.jetbrains.kotlinx.kandy.echarts.layers.context

import org.jetbrains.kotlinx.kandy.echarts.scale.EchartsNonPositionalMappingParameters

// Default parameter block: leaves the mapping parameters unchanged.
internal object AreaContextLineColorClosure2 : (EchartsNonPositionalMappingParameters<*, *>) -> Unit {
    /**
     * No-op default; callers relying on it get exactly the mapping parameters they supplied.
     */
    override fun invoke(
        parameters: EchartsNonPositionalMappingParameters<*, *>,
    ) {
    }
}
