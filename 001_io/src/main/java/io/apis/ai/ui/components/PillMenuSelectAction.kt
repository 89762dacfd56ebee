package io.apis.ai.ui.components

// Cached wrapper for `onSelect` on a row of the first list.
internal class PillMenuSelectAction(
    private val onSelect: (String) -> Unit,
    private val item: String
) : () -> Unit {
    override fun invoke() {
        // The item is fixed at construction, so this callback always reports the same row.
        onSelect(item)
    }
}
