/*
 * Declares an internal layer context that passes its parent collector to LayerContext and
 * implements SegmentsInterface.
 */
package org.jetbrains.kotlinx.kandy.letsplot.layers.context

import org.jetbrains.kotlinx.kandy.dsl.internal.LayerCollectorContext
import org.jetbrains.kotlinx.kandy.dsl.internal.LayerContext

internal class SegmentsContext(parent: LayerCollectorContext) : LayerContext(parent), SegmentsInterface
