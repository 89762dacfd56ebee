package io.apis.ai.ui

// unnamed lambda class for item content type
object SidebarDefaultContentType : (Any?) -> Nothing? {
    /**
     * every item gets null, so all items share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
