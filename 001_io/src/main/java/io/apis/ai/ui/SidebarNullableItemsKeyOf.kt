/*
 * Returns key's value for the item at a given list index.
 */
package io.apis.ai.ui

class SidebarNullableItemsKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
