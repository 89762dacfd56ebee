package io.apis.ai.ui

/**
 * Content-type selector that returns null for every item, giving every row the same null type.
 */
object WorkflowScreenWorkflowListScreenLambdaInlinedItemsDefaultClosure1x0x0x5 : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
