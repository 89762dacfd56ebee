package io.apis.ai.ui.components

/**
 * Bold, italic and code flags of an inline span.
 */
private data class InlineStyle(
    val bold: Boolean = false,
    val italic: Boolean = false,
    val code: Boolean = false,
)
