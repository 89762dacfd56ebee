/*
 * Gives every item the same content type, null, whatever the item is.
 */
package io.apis.ai.ui

object RunListDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
