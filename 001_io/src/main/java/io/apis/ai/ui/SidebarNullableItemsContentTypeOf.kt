/*
 * Resolves an index to its item and returns that item's content type from contentType.
 */
package io.apis.ai.ui

class SidebarNullableItemsContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
