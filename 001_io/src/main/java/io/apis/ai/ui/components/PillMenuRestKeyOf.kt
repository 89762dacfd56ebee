package io.apis.ai.ui.components

// LazyList `key` slot of the second list — `{ idx -> key(items[idx]) }`.
class PillMenuRestKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    /**
     * The key function must give distinct values for distinct rows, or the lazy list rejects
     * duplicates.
     */
    override fun invoke(idx: Int): Any = key(items[idx])
}
