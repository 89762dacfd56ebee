/*
 * A stateless object implementing a function of NonPositionalMappingParameters; calling it does no
 * work on the argument.
 */
package org.jetbrains.kotlinx.kandy.echarts.layers.context

import org.jetbrains.kotlinx.kandy.ir.bindings.NonPositionalMappingParameters

internal object BackgroundStyleColorClosure4 : (NonPositionalMappingParameters) -> Unit {
    override fun invoke(parameters: NonPositionalMappingParameters) {
    }
}
