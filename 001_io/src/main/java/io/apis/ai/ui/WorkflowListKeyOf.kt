/*
 * Returns key's non-null result for the item at a given index.
 */
package io.apis.ai.ui

class WorkflowListKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
