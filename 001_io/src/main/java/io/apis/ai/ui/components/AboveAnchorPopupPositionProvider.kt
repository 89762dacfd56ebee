package io.apis.ai.ui.components

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.math.roundToInt

/**
 * Custom position provider to render a popup above the anchor rect with a small gap.
 * If there is not enough room above, it flips below. Clamps horizontally within the window.
 */
internal class AboveAnchorPopupPositionProvider(
    private val anchorRect: Rect?,
    private val gapPx: Int
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: androidx.compose.ui.unit.LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        // With no anchor the popup goes to the window's top-left corner, and anchorBounds is never
        // used in its place.
        val rect = anchorRect ?: return androidx.compose.ui.unit.IntOffset.Zero
        val rectLeft = rect.left.roundToInt()
        val rectTop = rect.top.roundToInt()
        // Width is computed but not used; x uses only the left edge, so a popup is left-aligned to
        // the anchor. Example: rectLeft 900, window 1000, menu 200 gives x 800.
        val rectWidth = (rect.right - rect.left).roundToInt()
        val rectHeight = (rect.bottom - rect.top).roundToInt()
        val menuWidth = popupContentSize.width
        val menuHeight = popupContentSize.height

        // Clamp horizontally into [0, windowWidth - menuWidth]
        val x = rectLeft.coerceIn(0, maxOf(0, windowSize.width - menuWidth))

        // Place above with gap when possible
        val yAbove = rectTop - gapPx - menuHeight
        val y = if (yAbove >= 0) {
            yAbove
        } else {
            // Otherwise place below the anchor with the same gap
            val yBelow = rectTop + rectHeight + gapPx
            // Only the bottom is clamped, so a popup taller than the window starts at 0 and
            // overflows below; it is never pushed back above.
            yBelow.coerceAtMost(maxOf(0, windowSize.height - menuHeight))
        }

        return androidx.compose.ui.unit.IntOffset(x, y)
    }
}
