package org.jetbrains.kotlinx.ggdsl.letsplot.layers.context

import org.jetbrains.kotlinx.ggdsl.dsl.internal.LayerCollectorContext
import org.jetbrains.kotlinx.ggdsl.letsplot.layers.context.aes.WithAlpha
import org.jetbrains.kotlinx.ggdsl.letsplot.layers.context.aes.WithFillColor
import org.jetbrains.kotlinx.ggdsl.letsplot.layers.context.aes.WithX
import org.jetbrains.kotlinx.ggdsl.letsplot.layers.context.aes.WithY

/**
 * Builder class for `geom_raster` called arguments.
 */
public class RasterContext(parent: LayerCollectorContext) : LayerWithBorderLineContext(parent), WithX, WithY, WithFillColor, WithAlpha
