package io.apis.ai.ui.components

// Cached wrapper for `onToggleFavorite` on a row of the second list.
internal class PillMenuRestToggleFavoriteAction(
    private val onToggleFavorite: (String) -> Unit,
    private val item: String
) : () -> Unit {
    override fun invoke() {
        // Passes the captured item unchanged; a new instance is needed whenever the item or
        // callback changes.
        onToggleFavorite(item)
    }
}
