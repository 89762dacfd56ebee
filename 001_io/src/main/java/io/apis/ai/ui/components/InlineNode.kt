/*
 * Inline markup tree produced by InlineParser: Bold and Italic wrap nested child lists, while
 * Text, Code, Link and FileRef carry only strings.
 */
package io.apis.ai.ui.components

sealed class InlineNode {
    data class Text(val text: String) : InlineNode()
    data class Code(val text: String) : InlineNode()
    data class Bold(val children: List<InlineNode>) : InlineNode()
    data class Italic(val children: List<InlineNode>) : InlineNode()
    data class Link(val text: String, val url: String) : InlineNode()
    data class FileRef(val displayName: String, val path: String) : InlineNode()
}
