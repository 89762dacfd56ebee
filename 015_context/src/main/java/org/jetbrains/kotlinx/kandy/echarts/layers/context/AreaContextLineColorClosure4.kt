package org.jetbrains.kotlinx.kandy.echarts.layers.context

import org.jetbrains.kotlinx.kandy.ir.bindings.NonPositionalMappingParameters

// Default parameter block: leaves the mapping parameters unchanged.
internal object AreaContextLineColorClosure4 : (NonPositionalMappingParameters) -> Unit {
    /**
     * Accepts the ir-level parameters type; nothing is read or written, so any instance is
     * accepted.
     */
    override fun invoke(
        parameters: NonPositionalMappingParameters,
    ) {
    }
}
