package io.apis.ai.ui.components

// Default per-item lambda of the second list; yields null for every element.
object PillDropdownPillMenuLambdaInlinedItemsDefaultClosure7x0x2x0x5 : (Any?) -> Any? {
    /**
     * Returning null here gives all rows of the second list the same content type.
     */
    override fun invoke(it: Any?): Any? = null
}
