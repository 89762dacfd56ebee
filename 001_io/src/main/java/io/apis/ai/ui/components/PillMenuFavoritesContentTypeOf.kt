/*
 * Applies contentType to the string at an index; indexes outside items throw
 * IndexOutOfBoundsException.
 */
package io.apis.ai.ui.components

// LazyList `contentType` slot — `{ idx -> contentType(items[idx]) }`.
class PillMenuFavoritesContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
