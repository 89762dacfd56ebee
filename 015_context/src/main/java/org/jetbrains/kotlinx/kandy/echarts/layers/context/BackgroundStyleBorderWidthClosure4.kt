/*
 * A singleton function over the ir-level NonPositionalMappingParameters whose empty body leaves
 * the given parameters untouched when applied.
 */
package org.jetbrains.kotlinx.kandy.echarts.layers.context

import org.jetbrains.kotlinx.kandy.ir.bindings.NonPositionalMappingParameters

internal object BackgroundStyleBorderWidthClosure4 : (NonPositionalMappingParameters) -> Unit {
    override fun invoke(parameters: NonPositionalMappingParameters) {
    }
}
