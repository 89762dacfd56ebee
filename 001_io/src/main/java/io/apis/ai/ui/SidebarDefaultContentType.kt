package io.apis.ai.ui

// Content type of a sidebar list item: null for all of them.
object SidebarDefaultContentType : (Any?) -> Nothing? {
    /**
     * every item gets null, so all items share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
