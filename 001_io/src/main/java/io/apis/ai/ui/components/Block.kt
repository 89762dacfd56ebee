/*
 * One parsed unit of formatted text; each subclass holds its own shape, such as a heading level,
 * an ordered list's start number or table rows beside a header.
 */
package io.apis.ai.ui.components

sealed class Block {
    data class Paragraph(val text: String) : Block()
    data class Heading(val level: Int, val text: String) : Block()
    data class CodeBlock(val code: String, val language: String? = null) : Block()
    data class BulletList(val items: List<String>) : Block()
    data class OrderedList(val start: Int, val items: List<String>) : Block()
    data class Quote(val text: String) : Block()
    data class Table(val header: List<String>, val rows: List<List<String>>) : Block()
    object Rule : Block()
}
