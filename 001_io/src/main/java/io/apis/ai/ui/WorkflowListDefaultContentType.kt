/*
 * A content-type function that ignores its item and always returns null.
 */
package io.apis.ai.ui

object WorkflowListDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
