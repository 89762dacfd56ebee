package org.jetbrains.kotlinx.ggdsl.letsplot.layers.context

import org.jetbrains.kotlinx.ggdsl.dsl.internal.LayerCollectorContext
import org.jetbrains.kotlinx.ggdsl.letsplot.layers.context.aes.WithAlpha
import org.jetbrains.kotlinx.ggdsl.letsplot.layers.context.aes.WithFillColor
import org.jetbrains.kotlinx.ggdsl.letsplot.layers.context.aes.WithXMax
import org.jetbrains.kotlinx.ggdsl.letsplot.layers.context.aes.WithXMin
import org.jetbrains.kotlinx.ggdsl.letsplot.layers.context.aes.WithYMax
import org.jetbrains.kotlinx.ggdsl.letsplot.layers.context.aes.WithYMin

/**
 * Builder class for `geom_rect` called arguments.
 */
public class RectContext(parent: LayerCollectorContext) : LayerWithBorderLineContext(parent), WithXMin, WithXMax, WithYMin, WithYMax, WithFillColor, WithAlpha
