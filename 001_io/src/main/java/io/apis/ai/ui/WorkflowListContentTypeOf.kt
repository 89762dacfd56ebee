/*
 * Gives contentType's result for the list item at a given index.
 */
package io.apis.ai.ui

class WorkflowListContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
