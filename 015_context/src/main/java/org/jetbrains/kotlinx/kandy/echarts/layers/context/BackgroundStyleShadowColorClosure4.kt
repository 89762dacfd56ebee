/*
 * A stateless object implementing a function of NonPositionalMappingParameters whose empty body
 * does nothing when called.
 */
package org.jetbrains.kotlinx.kandy.echarts.layers.context

import org.jetbrains.kotlinx.kandy.ir.bindings.NonPositionalMappingParameters

internal object BackgroundStyleShadowColorClosure4 : (NonPositionalMappingParameters) -> Unit {
    override fun invoke(parameters: NonPositionalMappingParameters) {
    }
}
