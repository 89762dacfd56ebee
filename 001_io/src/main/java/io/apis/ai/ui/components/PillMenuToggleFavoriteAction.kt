/*
 * Binds one item to the toggle callback as a no-argument function.
 */
package io.apis.ai.ui.components

// Cached wrapper for `onToggleFavorite`.
internal class PillMenuToggleFavoriteAction(
    private val onToggleFavorite: (String) -> Unit,
    private val item: String
) : () -> Unit {
    override fun invoke() {
        // Every invocation passes the same stored item.
        onToggleFavorite(item)
    }
}
