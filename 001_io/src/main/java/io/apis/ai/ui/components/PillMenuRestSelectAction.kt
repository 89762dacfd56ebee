/*
 * Binds one item to onSelect so the row's click handler takes no arguments.
 */
package io.apis.ai.ui.components

// Cached wrapper for `onSelect`.
internal class PillMenuRestSelectAction(
    private val onSelect: (String) -> Unit,
    private val item: String
) : () -> Unit {
    override fun invoke() {
        onSelect(item)
    }
}
