/*
 * Fallback content-type function that returns null for every item, whatever it is.
 */
package io.apis.ai.ui

internal object SidebarItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
