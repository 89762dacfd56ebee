/*
 * Item-type function that maps every sidebar item to null, whatever it holds.
 */
package io.apis.ai.ui

object SidebarEmptyItemType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
