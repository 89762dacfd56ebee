package io.apis.ai.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.math.roundToInt

/**
 * Positions a [androidx.compose.ui.window.Popup] above [fieldBounds] (window coordinates), aligned to its left edge,
 * shifting left when it would overflow the right edge of the composition window.
 */
internal class AboveTextFieldPopupPositionProvider(
    private val fieldBounds: Rect?,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Without known field bounds the popup falls back to the window origin.
        val bounds = fieldBounds ?: return IntOffset.Zero
        val gapPx = 8
        val left = bounds.left.roundToInt()
        val top = bounds.top.roundToInt()
        val menuWidth = popupContentSize.width
        val menuHeight = popupContentSize.height
        // Clamp keeps the menu inside the window; if the menu is wider than the window the upper
        // bound becomes 0, e.g. width 300, menu 400 gives x = 0.
        val x =
            left.coerceIn(
                0,
                (windowSize.width - menuWidth).coerceAtLeast(0),
            )
        // Example: field top 100, menu height 60, gap 8 gives y = 32.
        val yAbove = top - gapPx - menuHeight
        val y =
            when {
                yAbove >= 0 -> yAbove
                else -> {
                    // Not enough room above — place just below the field instead of clamping
                    // to 0, which would cover the input field.
                    val below = top + (bounds.bottom - bounds.top).roundToInt() + gapPx
                    below
                }
            }
        return IntOffset(x, y)
    }
}
