/*
 * A single shared function object, typed to Color-valued mapping parameters, that can be passed
 * wherever such a configuration lambda is expected.
 */
package org.jetbrains.kotlinx.kandy.echarts.layers.context

import org.jetbrains.kotlinx.kandy.echarts.scale.EchartsNonPositionalMappingParameters
import org.jetbrains.kotlinx.kandy.util.color.Color

// Default parameter block: leaves the mapping parameters unchanged.
internal object AreaContextLineColorClosure3 : (EchartsNonPositionalMappingParameters<*, Color>) -> Unit {
    /**
     * The empty body reads and writes nothing, so repeated calls have no effect.
     */
    override fun invoke(
        parameters: EchartsNonPositionalMappingParameters<*, Color>,
    ) {
    }
}
