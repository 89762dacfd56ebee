package io.apis.ai.ui

/**
 * Content-type selector that returns null for every item, so all rows share one null content type.
 */
object WorkflowScreenWorkflowListScreenLambdaInlinedItemsDefaultClosure1x0x0x1 : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
