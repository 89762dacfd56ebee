/*
 * Declares a layer context that passes its parent collector straight to the LayerContext
 * constructor and gets its other members only from the six With interfaces it implements.
 */
package org.jetbrains.kotlinx.ggdsl.letsplot.layers.context

import org.jetbrains.kotlinx.ggdsl.dsl.internal.LayerCollectorContext
import org.jetbrains.kotlinx.ggdsl.dsl.internal.LayerContext
import org.jetbrains.kotlinx.ggdsl.letsplot.layers.context.aes.WithAlpha
import org.jetbrains.kotlinx.ggdsl.letsplot.layers.context.aes.WithColor
import org.jetbrains.kotlinx.ggdsl.letsplot.layers.context.aes.WithLineType
import org.jetbrains.kotlinx.ggdsl.letsplot.layers.context.aes.WithWidthAsSize
import org.jetbrains.kotlinx.ggdsl.letsplot.layers.context.aes.WithX
import org.jetbrains.kotlinx.ggdsl.letsplot.layers.context.aes.WithY

/**
 * Unlike PointsContext, it implements WithWidthAsSize and WithLineType and not WithSize,
 * WithSymbol or WithFillColor, so adding or removing an interface here changes what this context
 * offers.
 */
class PathContext(parent: LayerCollectorContext) : LayerContext(parent), WithX, WithY, WithAlpha, WithColor, WithWidthAsSize, WithLineType
