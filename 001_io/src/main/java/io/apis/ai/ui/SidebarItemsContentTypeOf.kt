/*
 * Turns a per-item content-type function into an index-based one by reading items[index].
 */
package io.apis.ai.ui

internal class SidebarItemsContentTypeOf(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
