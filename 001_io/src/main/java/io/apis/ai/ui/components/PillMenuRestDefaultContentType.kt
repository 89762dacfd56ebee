package io.apis.ai.ui.components

// Default per-item lambda of the second list; yields null for every element.
object PillMenuRestDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null here gives all rows of the second list the same content type.
     */
    override fun invoke(it: Any?): Any? = null
}
