/*
 * Maps offsets in the original text to line and column positions in the rewritten text. Each
 * offset is shifted by the length deltas of the edits before it, then converted through the
 * rewritten text's line-ending mapping. rangeOf returns null when reported offsets are missing or
 * the span is invalid.
 */
package org.jetbrains.kotlinx.library.api.watchdog.fixer

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

private class RewrittenLocations(
    private val originalText: String,
    rewrittenText: String,
    private val edits: List<TextEdit>,
) {
    private val rewrittenMapping = LineEndingMapping.of(rewrittenText)

    fun lineAt(sourceOffset: Int): Int {
        val normalizedOffset = normalizedOffsetAt(sourceOffset)
        return rewrittenMapping.normalizedText.take(normalizedOffset).count { it == '\n' } + 1
    }

    fun rangeOf(diagnostic: RecordedDiagnostic): DiagnosticSourceRange? {
        val startOffset = diagnostic.reportedStartOffset ?: return null
        val endOffset = diagnostic.reportedEndOffset ?: return null
        if (startOffset < 0 || endOffset <= startOffset || endOffset > originalText.length) return null
        // A diagnostic span overlapped by any non-empty edit cannot be mapped, so it gets no
        // range.
        if (edits.any { it.offset < it.endOffset && it.offset < endOffset && it.endOffset > startOffset }) {
            return null
        }
        val start = normalizedOffsetAt(startOffset)
        val end = normalizedOffsetAt(endOffset, includeInsertionsAtOffset = false)
        val text = rewrittenMapping.normalizedText
        val startLine = text.take(start).count { it == '\n' } + 1
        // Columns are 1-based: on the first line lastIndexOf returns -1, so offset 0 gives column
        // 1.
        val startColumn = start - text.lastIndexOf('\n', start - 1)
        val endLine = text.take(end).count { it == '\n' } + 1
        val endColumn = end - text.lastIndexOf('\n', end - 1)
        return DiagnosticSourceRange(startLine, startColumn, endLine, endColumn)
    }

    private fun normalizedOffsetAt(
        sourceOffset: Int,
        includeInsertionsAtOffset: Boolean = true,
    ): Int {
        val boundedOffset = sourceOffset.coerceIn(0, originalText.length)
        val delta = edits.sumOf { edit ->
            if (edit.endOffset < boundedOffset ||
                (edit.endOffset == boundedOffset && (includeInsertionsAtOffset || edit.offset < edit.endOffset))
            ) {
                edit.lengthDelta
            } else {
                0
            }
        }
        val rewrittenOffset = (boundedOffset + delta).coerceAtLeast(0)
        return rewrittenMapping.toNormalizedOffset(rewrittenOffset).coerceAtMost(rewrittenMapping.normalizedText.length)
    }
}
