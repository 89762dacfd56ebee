/*
 * A singleton function taking ir-level NonPositionalMappingParameters; applying it has no effect
 * on the argument.
 */
package org.jetbrains.kotlinx.kandy.echarts.layers.context

import org.jetbrains.kotlinx.kandy.ir.bindings.NonPositionalMappingParameters

internal object BackgroundStyleShadowBlurClosure4 : (NonPositionalMappingParameters) -> Unit {
    override fun invoke(parameters: NonPositionalMappingParameters) {
    }
}
