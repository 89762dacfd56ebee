package io.apis.ai.ui.components

// Default per-item lambda of the first list; yields null for every element.
object PillMenuFavoritesDefaultContentType : (Any?) -> Any? {
    /**
     * Null for every element means every row shares one content type.
     */
    override fun invoke(it: Any?): Any? = null
}
