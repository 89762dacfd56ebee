/*
 * Declares a layer context that passes its parent collector to the LayerContext constructor and
 * takes all further members from the seven With interfaces it implements.
 */
package org.jetbrains.kotlinx.ggdsl.letsplot.layers.context

import org.jetbrains.kotlinx.ggdsl.dsl.internal.LayerCollectorContext
import org.jetbrains.kotlinx.ggdsl.dsl.internal.LayerContext
import org.jetbrains.kotlinx.ggdsl.letsplot.layers.context.aes.WithAlpha
import org.jetbrains.kotlinx.ggdsl.letsplot.layers.context.aes.WithColor
import org.jetbrains.kotlinx.ggdsl.letsplot.layers.context.aes.WithFillColor
import org.jetbrains.kotlinx.ggdsl.letsplot.layers.context.aes.WithSize
import org.jetbrains.kotlinx.ggdsl.letsplot.layers.context.aes.WithSymbol
import org.jetbrains.kotlinx.ggdsl.letsplot.layers.context.aes.WithX
import org.jetbrains.kotlinx.ggdsl.letsplot.layers.context.aes.WithY

/**
 * Shares WithX, WithY, WithColor and WithAlpha with PathContext but uses WithSymbol, WithSize and
 * WithFillColor instead of WithWidthAsSize and WithLineType; the class has no body, so it
 * overrides nothing from them.
 */
class PointsContext(parent: LayerCollectorContext) : LayerContext(parent), WithX, WithY, WithColor, WithSymbol, WithSize, WithAlpha, WithFillColor
