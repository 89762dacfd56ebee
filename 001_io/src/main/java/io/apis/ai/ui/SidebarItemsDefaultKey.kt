package io.apis.ai.ui

/**
 * Returning null for every item makes the list key items by position.
 */
private object SidebarItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
