package org.jetbrains.kotlinx.kandy.echarts.layers.context

import org.jetbrains.kotlinx.kandy.ir.bindings.NonPositionalMappingParameters

// Default parameter block: leaves the mapping parameters unchanged.
internal object AreaContextLineAlphaClosure3 : (NonPositionalMappingParameters) -> Unit {
    /**
     * Takes the plain ir-level parameters, so it fits callers that are not echarts-typed; the body
     * still changes nothing.
     */
    override fun invoke(
        parameters: NonPositionalMappingParameters,
    ) {
    }
}
