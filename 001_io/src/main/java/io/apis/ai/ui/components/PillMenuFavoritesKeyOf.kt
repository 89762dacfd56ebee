package io.apis.ai.ui.components

// LazyList `key` slot — `{ idx -> key(items[idx]) }`.
class PillMenuFavoritesKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if idx is outside items; keys must stay unique across the
     * list.
     */
    override fun invoke(idx: Int): Any = key(items[idx])
}
