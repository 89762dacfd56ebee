/*
 * Turns a markdown string into a list of blocks and draws each one as Compose UI. parseBlocks
 * scans the lines once, and for each line the first matching kind wins: fence, heading, quote,
 * rule, table, bullet list, ordered list, then paragraph. MarkdownText then maps each Block to a
 * composable. Text in paragraphs, headings, list items, quotes and table body cells goes through
 * InlineParser and appendNodes into an AnnotatedString, with links and file references colored
 * with the theme's primary color. Code blocks are highlighted by SyntaxHighlighter when it
 * supports the language, and they offer a copy button that writes to the AWT system clipboard.
 */
package io.apis.ai.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.delay

@Composable
fun MarkdownText(
    markdown: String,
    modifier: Modifier = Modifier,
) {
    // Parsing is keyed on the markdown text, so recomposition with the same string reuses the
    // parsed block list instead of rescanning every line.
    val blocks = remember(markdown) { parseBlocks(markdown) }
    // Read once here and passed down as the link color, which also becomes part of InlineText's
    // remember key.
    val primaryColor = MaterialTheme.colorScheme.primary
    Column(modifier) {
        blocks.forEach { block ->
            when (block) {
                is Block.Paragraph -> InlineText(block.text, primaryColor)
                is Block.Heading -> {
                    // Only levels 1 to 3 get distinct styles; levels 4 to 6 fall through to
                    // titleMedium like level 3.
                    val style = when (block.level) {
                        1 -> MaterialTheme.typography.headlineSmall
                        2 -> MaterialTheme.typography.titleLarge
                        3 -> MaterialTheme.typography.titleMedium
                        else -> MaterialTheme.typography.titleMedium
                    }
                    InlineText(block.text, primaryColor, blockStyle = style)
                }
                is Block.CodeBlock -> CodeBlock(block.code, block.language)
                is Block.BulletList -> Column {
                    // Items are rendered flat, since the parser drops indentation and nested items
                    // land in the same list.
                    block.items.forEach { item ->
                        Row {
                            Text("•", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Spacer(Modifier.width(8.dp))
                            InlineText(item, primaryColor)
                        }
                    }
                }
                is Block.OrderedList -> Column {
                    block.items.forEachIndexed { index, item ->
                        Row {
                            // Numbering starts at the first item's number and counts up by
                            // position, e.g. start 3 with two items shows "3." and "4." whatever
                            // the later source numbers were.
                            Text(
                                "${block.start + index}.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Spacer(Modifier.width(8.dp))
                            InlineText(item, primaryColor)
                        }
                    }
                }
                is Block.Quote -> Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .background(
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                            RoundedCornerShape(6.dp),
                        )
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                ) {
                    InlineText(
                        block.text,
                        primaryColor,
                        blockStyle = MaterialTheme.typography.bodyMedium,
                        italic = true,
                    )
                }
                Block.Rule -> HorizontalDivider(
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f),
                )
                is Block.Table -> TableBlock(block, primaryColor)
            }
            // Added after every block, including the last one, so the column always ends with 6.dp
            // of trailing space.
            Spacer(Modifier.height(6.dp))
        }
    }
}

@Composable
private fun InlineText(
    text: String,
    linkColor: androidx.compose.ui.graphics.Color,
    blockStyle: TextStyle? = null,
    italic: Boolean = false,
) {
    // The annotated string is cached per text and link color; the theme-dependent base style below
    // is recomputed on each composition.
    val annotated = remember(text, linkColor) { buildInlineAnnotated(text, linkColor) }
    // The base text color is fixed to onSurface, and only spans that set their own color (links,
    // file references) differ from it.
    val onSurface = MaterialTheme.colorScheme.onSurface

    // Verwende blockStyle wenn vorhanden, sonst bodyMedium als Basis.
    val baseStyle = (blockStyle ?: MaterialTheme.typography.bodyMedium).copy(
        fontStyle = if (italic) FontStyle.Italic else blockStyle?.fontStyle ?: FontStyle.Normal,
    )

    // Zeichenfarbe fest auf onSurface setzen
    Text(
        text = annotated,
        color = onSurface,
        style = baseStyle,
    )
}

@Composable
private fun CodeBlock(code: String, language: String? = null) {
    // Drives the icon swap after a copy; the LaunchedEffect below resets it.
    var copied by remember { mutableStateOf(false) }
    val bg = MaterialTheme.colorScheme.surfaceVariant
    // Sprache einmalig normalisieren (Alias → Kanonform)
    val normalizedLang = remember(language) { SyntaxHighlighter.resolveLanguage(language) }
    // This value is derived from normalizedLang, so keying annotatedCode on normalizedLang is
    // enough to keep the two in step.
    val supportsHighlighting = remember(normalizedLang) { SyntaxHighlighter.isSupported(normalizedLang) }
    // Null means plain monospace rendering; the branch below checks this instead of calling
    // SyntaxHighlighter again.
    val annotatedCode = remember(code, normalizedLang) {
        if (supportsHighlighting) SyntaxHighlighter.highlight(code, normalizedLang) else null
    }
    // Keyed on copied, so setting it true starts a 1500 ms timer that flips it back, which
    // restarts the effect with false and does nothing.
    LaunchedEffect(copied) {
        if (copied) { delay(1500); copied = false }
    }
    Box(
        Modifier
            .fillMaxWidth()
            .border(1.dp, MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f), RoundedCornerShape(6.dp))
            .background(bg.copy(alpha = 0.6f), RoundedCornerShape(6.dp)),
    ) {
        // Sprach-Label (links oben) – zeigt Originalsprache (z.B. "ts")
        if (!language.isNullOrBlank()) {
            Surface(
                modifier = Modifier.align(Alignment.TopStart),
                shape = RoundedCornerShape(topStart = 6.dp, topEnd = 0.dp, bottomEnd = 6.dp, bottomStart = 0.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.15f),
            ) {
                // Shows the language as written in the fence, trimmed and lowercased (e.g. " TS"
                // becomes "ts"), not the resolved canonical name used for highlighting.
                Text(
                    text = language.trim().lowercase(),
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // The button overlays the top-right corner of the box; the code text keeps 40.dp end
        // padding so it does not run under the button.
        IconButton(
            onClick = { copyToClipboard(code); copied = true },
            modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(26.dp),
        ) {
            Icon(
                imageVector = if (copied) Icons.Filled.Check else Icons.Filled.ContentCopy,
                contentDescription = "Code kopieren",
                modifier = Modifier.size(14.dp),
                tint = if (copied) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Highlighted code always reserves 26.dp at the top, while plain code reserves it only
        // when a language label is shown.
        if (annotatedCode != null) {
            Text(
                text = annotatedCode,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 10.dp, top = 26.dp, end = 40.dp, bottom = 8.dp)
                    .horizontalScroll(rememberScrollState()),
                fontSize = 12.sp,
            )
        } else {
            Text(
                text = code.trimEnd('\n'),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 10.dp, top = if (language.isNullOrBlank()) 8.dp else 26.dp, end = 40.dp, bottom = 8.dp)
                    .horizontalScroll(rememberScrollState()),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}

/**
 * Uses the AWT toolkit clipboard, so this only works on a desktop JVM with a display; in a
 * headless environment AWT throws a HeadlessException here.
 */
fun copyToClipboard(text: String) {
    val clipboard = Toolkit.getDefaultToolkit().systemClipboard
    // Passing null as owner means no callback is made when another application later takes over
    // the clipboard.
    clipboard.setContents(StringSelection(text), null)
}

@Composable
private fun TableBlock(table: Block.Table, linkColor: androidx.compose.ui.graphics.Color) {
    val borderColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
    Column(
        Modifier
            .fillMaxWidth()
            .border(1.dp, borderColor, RoundedCornerShape(8.dp)),
    ) {
        // Header cells are plain semibold text; unlike body cells they are not run through the
        // inline parser.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)),
        ) {
            table.header.forEach { cell ->
                TableCell(
                    content = cell,
                    linkColor = linkColor,
                    isHeader = true,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        HorizontalDivider(color = borderColor)
        // Odd indices (the second, fourth, … body rows) get a faint tint to stripe the table.
        table.rows.forEachIndexed { rowIndex, row ->
            val rowColor = if (rowIndex % 2 == 1) {
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.2f)
            } else {
                Color.Transparent
            }
            Row(modifier = Modifier.fillMaxWidth().background(rowColor)) {
                // The header fixes the column count: with a 3-cell header, a row "| a | b |" gets
                // an empty third cell and a fourth cell in any row is dropped.
                for (col in table.header.indices) {
                    // Every cell gets weight 1f, so all columns share the width equally whatever
                    // their content.
                    val cellText = row.getOrNull(col) ?: ""
                    TableCell(
                        content = cellText,
                        linkColor = linkColor,
                        isHeader = false,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

@Composable
private fun TableCell(
    content: String,
    linkColor: androidx.compose.ui.graphics.Color,
    isHeader: Boolean,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        if (isHeader) {
            Text(
                text = content,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
        } else {
            // Body cells get inline markdown (bold, code, links) cached per content and link
            // color.
            val annotated = remember(content, linkColor) { buildInlineAnnotated(content, linkColor) }
            Text(
                text = annotated,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

// ---------- Inline → AnnotatedString ----------

private fun buildInlineAnnotated(text: String, linkColor: androidx.compose.ui.graphics.Color): AnnotatedString {
    // The default InlineStyle has all flags off, so top-level text gets no weight, style or font
    // overrides.
    val nodes = InlineParser(text).parse()
    return buildAnnotatedString { appendNodes(nodes, InlineStyle(), linkColor) }
}

/**
 * Walks the inline node tree and passes the accumulated style down, so for bold text containing
 * italic, the inner span is built from bold and italic together rather than italic alone.
 */
private fun AnnotatedString.Builder.appendNodes(
    nodes: List<InlineNode>,
    style: InlineStyle,
    linkColor: androidx.compose.ui.graphics.Color,
) {
    // Each node opens a span built from the full accumulated style; properties the style does not
    // set (null font family, unspecified background) fall back to the enclosing spans.
    for (node in nodes) when (node) {
        is InlineNode.Text -> append(node.text)
        is InlineNode.Code -> withStyle(
            styleSpan(style.copy(code = true)),
        ) { append(node.text) }
        is InlineNode.Bold -> withStyle(
            styleSpan(style.copy(bold = true)),
        ) { appendNodes(node.children, style.copy(bold = true), linkColor) }
        is InlineNode.Italic -> withStyle(
            styleSpan(style.copy(italic = true)),
        ) { appendNodes(node.children, style.copy(italic = true), linkColor) }
        is InlineNode.Link -> withStyle(
            styleSpan(style).merge(
                SpanStyle(
                    color = linkColor,
                    textDecoration = TextDecoration.Underline,
                ),
            ),
        ) { append(node.text) }
        is InlineNode.FileRef -> {
            // Anzeige-Text verwenden, Pfad als Fallback
            // Pfad in Link-Farbe + Mono
            val displayText = if (node.displayName.isNotBlank()) node.displayName
                              else node.path
            // This span does not use the accumulated style, so surrounding bold or italic still
            // applies only through the outer spans.
            withStyle(
                SpanStyle(
                    color = linkColor,
                    fontFamily = FontFamily.Monospace,
                ),
            ) { append(displayText) }
        }
    }
}

/**
 * Bold, italic and code flags of an inline span.
 */
private data class InlineStyle(
    val bold: Boolean = false,
    val italic: Boolean = false,
    val code: Boolean = false,
)

/**
 * Turns the flags into explicit values; a false flag yields Normal weight or style, not an unset
 * value, so it overrides an outer span for that property.
 */
private fun styleSpan(style: InlineStyle): SpanStyle = SpanStyle(
    fontWeight = if (style.bold) FontWeight.Bold else FontWeight.Normal,
    fontStyle = if (style.italic) FontStyle.Italic else FontStyle.Normal,
    fontFamily = if (style.code) FontFamily.Monospace else null,
    background = if (style.code) androidx.compose.ui.graphics.Color(0x22000000) else androidx.compose.ui.graphics.Color.Unspecified,
)

// ---------- Block-Parser ----------

fun parseBlocks(markdown: String): List<Block> {
    /**
     * CRLF is normalised first so that no line keeps a trailing carriage return that would break
     * the end-anchored patterns.
     */
    val lines = markdown.replace("\r\n", "\n").split("\n")
    val blocks = mutableListOf<Block>()
    /**
     * Cursor into lines; every branch below advances it by at least one line before continuing,
     * which keeps the loop finite.
     */
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        val trimmed = line.trim()

        // Blank lines only separate blocks and never produce one.
        if (trimmed.isEmpty()) { i++; continue }

        // Code-Fence
        if (trimmed.startsWith("```")) {
            // Text after the backticks is the language, e.g. "```kotlin" gives "kotlin" and a bare
            // "```" gives null.
            val fence = trimmed.substring(3).trim()
            val language = fence.ifBlank { null }
            val sb = StringBuilder()
            // Content lines are kept raw with their indentation; any line whose trimmed start is
            // ``` closes the block, even with text after it.
            i++
            while (i < lines.size && !lines[i].trimStart().startsWith("```")) {
                sb.append(lines[i]).append('\n')
                i++
            }
            // If the fence is never closed, the content runs to the end of input and this step
            // only pushes i past the last line.
            i++ // Closing-Fence skippen
            blocks += Block.CodeBlock(sb.toString().trimEnd('\n'), language)
            continue
        }

        // Heading
        val h = Regex("^#{1,6}\\s+.*$").matchEntire(trimmed)
        // The pattern needs whitespace after 1 to 6 hashes, so "#tag" or seven hashes fall through
        // to later checks.
        if (h != null) {
            // Level is the count of leading hashes, e.g. "### Title" gives level 3 and content
            // "Title".
            val level = trimmed.takeWhile { it == '#' }.length
            val content = trimmed.drop(level).trim()
            blocks += Block.Heading(level, content)
            i++
            continue
        }

        // Blockquote
        if (Regex("^\\s*>\\s?.*$").matches(line)) {
            // Consecutive quote lines are merged into one block.
            val quoted = mutableListOf<String>()
            while (i < lines.size && Regex("^\\s*>\\s?.*$").matches(lines[i])) {
                // Only one leading ">" is removed, so "> a" and ">b" join as "a b" and ">> c"
                // keeps one ">" in its text.
                quoted += lines[i].trim().removePrefix(">").trim()
                i++
            }
            blocks += Block.Quote(quoted.joinToString(" "))
            continue
        }

        // Horizontal Rule
        if (Regex("^\\s*(-{3,}|\\*{3,}|_{3,})\\s*$").matches(line)) {
            // This check comes before the list checks; "---" alone is a rule because the list
            // pattern needs whitespace after the marker.
            blocks += Block.Rule
            i++
            continue
        }

        // Tables
        if (isTableHeaderLine(line) && isTableSeparatorLine(lines.getOrNull(i + 1) ?: "")) {
            // A table needs a pipe-led line followed by a separator line, and both are consumed
            // before body rows are collected.
            val header = parseTableRow(line)
            i += 2 // Header + Separator consumed
            val rows = mutableListOf<List<String>>()
            // Body rows continue while lines start with a pipe and contain at least two pipes; the
            // first other line ends the table.
            while (i < lines.size && isTableDataLine(lines[i])) {
                rows += parseTableRow(lines[i])
                i++
            }
            blocks += Block.Table(header, rows)
            continue
        }

        // Unordered List
        if (Regex("^\\s*[-*+]\\s+.*$").matches(line)) {
            // Items are collected while consecutive lines match; "-", "*" and "+" markers may be
            // mixed within one list.
            val items = mutableListOf<String>()
            while (i < lines.size) {
                // Leading whitespace is allowed and discarded, so indented items join the same
                // flat list.
                val m = Regex("^\\s*[-*+]\\s+(.*)$").matchEntire(lines[i])
                if (m == null) break
                items += m.groupValues[1]
                i++
            }
            blocks += Block.BulletList(items)
            continue
        }

        // Ordered List
        if (Regex("^\\s*\\d+[.)]\\s+.*$").matches(line)) {
            val items = mutableListOf<String>()
            // Both "1." and "1)" markers are accepted.
            var start = 1
            while (i < lines.size) {
                val m = Regex("^\\s*(\\d+)[.)]\\s+(.*)$").matchEntire(lines[i])
                if (m == null) break
                // Only the first item's number is kept; a number too large for Int falls back to 1
                // via toIntOrNull.
                if (items.isEmpty()) start = m.groupValues[1].toIntOrNull() ?: 1
                items += m.groupValues[2]
                i++
            }
            blocks += Block.OrderedList(start, items)
            continue
        }

        // Paragraph (bis Leerzeile oder anderes Block-Element)
        val paraLines = mutableListOf<String>()
        // Lines are gathered until a blank line or a line that would start a quote, heading, list,
        // rule or fence.
        while (i < lines.size && lines[i].isNotBlank()) {
            // Each line is trimmed and the lines are later joined with single spaces, so line
            // breaks inside a paragraph become spaces.
            val l = lines[i].trim()
            // These stop checks match the branches above, so the first line of a paragraph never
            // breaks here and i always advances.
            if (Regex("^#{1,6}\\s+.*$").matches(l)) break
            if (Regex("^\\s*>\\s?.*$").matches(lines[i])) break
            if (Regex("^\\s*[-*+]\\s+.*$").matches(lines[i])) break
            if (Regex("^\\s*\\d+[.)]\\s+.*$").matches(lines[i])) break
            if (Regex("^\\s*(-{3,}|\\*{3,}|_{3,})\\s*$").matches(lines[i])) break
            if (lines[i].trimStart().startsWith("```")) break
            // Table lines are not among the stop checks, so a table directly after paragraph text
            // with no blank line between is joined into that paragraph.
            paraLines += l
            i++
        }
        if (paraLines.isNotEmpty()) {
            blocks += Block.Paragraph(paraLines.joinToString(" "))
        }
    }
    return blocks
}

// ---------- Table helpers ----------

private fun isTableHeaderLine(line: String): Boolean {
    val trimmed = line.trim()
    // Leading and trailing whitespace is ignored, so an indented "| a | b |" still counts as a
    // table line.
    if (!trimmed.startsWith("|")) return false
    // Two pipes is the minimum, e.g. "| a |" qualifies while "| a" does not.
    val pipeCount = trimmed.count { it == '|' }
    return pipeCount >= 2
}

private fun isTableSeparatorLine(line: String): Boolean {
    // The line must contain a pipe; "---" alone is not a separator here.
    val trimmed = line.trim()
    if (!trimmed.contains("|")) return false
    // Separator: | --- | --- | or --- | --- with optional :
    val cells = trimmed.removePrefix("|").trim().removeSuffix("|").trim()
        .split("|")
    if (cells.isEmpty()) return false
    // Every cell must be non-empty and made only of dashes, colons and spaces, e.g. "| --- | :-:
    // |" passes, while "| --- | |" fails on its empty middle cell.
    return cells.all { cell ->
        val c = cell.trim()
        c.isNotEmpty() && c.all { it == '-' || it == ':' || it == ' ' }
    }
}

/**
 * Uses the same rule as the header check: a leading pipe plus at least two pipes in total.
 */
private fun isTableDataLine(line: String): Boolean {
    val trimmed = line.trim()
    if (!trimmed.startsWith("|")) return false
    val pipeCount = trimmed.count { it == '|' }
    return pipeCount >= 2
}

private fun parseTableRow(line: String): List<String> {
    val trimmed = line.trim()
    // Outer pipes are removed once each, e.g. "| a | b |" becomes "a | b" and then splits into "a"
    // and "b".
    val withoutBorders = trimmed
        .removePrefix("|")
        .trim()
        .removeSuffix("|")
        .trim()
    // A line with only border pipes, such as "||", gives one empty cell rather than an empty list.
    if (withoutBorders.isEmpty()) return listOf("")
    // Every pipe splits a cell, and cells are trimmed, so an empty middle cell stays as "".
    return withoutBorders.split("|").map { it.trim() }
}
