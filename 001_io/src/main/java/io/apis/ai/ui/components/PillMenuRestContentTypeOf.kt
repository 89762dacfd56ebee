package io.apis.ai.ui.components

// LazyList `contentType` slot of the second list — `{ idx -> contentType(items[idx]) }`.
class PillMenuRestContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    /**
     * Rows with equal content types can reuse each other's layout nodes while scrolling.
     */
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
