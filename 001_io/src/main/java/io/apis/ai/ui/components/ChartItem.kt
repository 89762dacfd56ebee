/*
 * Pairs a chart summary and base64 data with an optional bitmap.
 */
package io.apis.ai.ui.components

import androidx.compose.ui.graphics.ImageBitmap

internal data class ChartItem(
    val summary: String,
    val base64: String,
    val bitmap: ImageBitmap?,
)
