/*
 * Turns a string of lightweight markup into a list of InlineNode values, nesting only inside bold
 * and italic spans. A single cursor, pos, walks the string, and parse picks a branch by the
 * character under it. Each branch either consumes a whole construct or emits the opening character
 * as Text and moves on by one. Bold and italic bodies go to a fresh parser over the inner
 * substring, while code, link labels and file paths stay raw.
 */
package io.apis.ai.ui.components

internal class InlineParser(private val s: String) {

    /**
     * Shared by parse and the try helpers and never reset, so a second parse call on the same
     * instance returns an empty list.
     */
    private var pos = 0

    fun parse(): List<InlineNode> {
        val out = mutableListOf<InlineNode>()
        while (pos < s.length) {
            val c = s[pos]
            when {
                // Only marker characters can be escaped: "\*" yields Text("*"), but in "\@" the
                // backslash stays as text and the '@' is still tried as a file reference.
                c == '\\' && pos + 1 < s.length && isMarker(s[pos + 1]) -> {
                    out += InlineNode.Text(s[pos + 1].toString())
                    pos += 2
                }
                c == '`' -> {
                    val end = s.indexOf('`', pos + 1)
                    if (end > pos) {
                        out += InlineNode.Code(s.substring(pos + 1, end))
                        pos = end + 1
                    } else {
                        out += InlineNode.Text("`")
                        pos++
                    }
                }
                // Checked before the single-character case so "**" opens bold rather than italic;
                // "**a**" finds the closer at 3, yields Bold([Text("a")]) and moves pos to 5.
                s.startsWith("**", pos) || s.startsWith("__", pos) -> {
                    val marker = s.substring(pos, pos + 2)
                    val end = findClosing(marker)
                    if (end > 0) {
                        out += InlineNode.Bold(InlineParser(s.substring(pos + 2, end)).parse())
                        pos = end + marker.length
                    } else {
                        out += InlineNode.Text(marker)
                        pos += 2
                    }
                }
                c == '*' || c == '_' -> {
                    val marker = c.toString()
                    val end = findClosing(marker)
                    if (end > 0) {
                        out += InlineNode.Italic(InlineParser(s.substring(pos + 1, end)).parse())
                        pos = end + 1
                    } else {
                        out += InlineNode.Text(marker)
                        pos++
                    }
                }
                c == '@' -> {
                    val ref = tryParseFileRef()
                    if (ref != null) {
                        out += ref
                    } else {
                        out += InlineNode.Text("@")
                        pos++
                    }
                }
                c == '[' -> {
                    val link = tryParseLink()
                    if (link != null) {
                        out += link
                    } else {
                        out += InlineNode.Text("[")
                        pos++
                    }
                }
                else -> {
                    // The run stops at the next marker or "@"; if nothing was consumed, c is a
                    // backslash that escapes no marker.
                    val start = pos
                    // '@' is not a marker, so it must stop the run explicitly; ']' and '(' pass
                    // through as plain text.
                    while (pos < s.length && !isMarker(s[pos]) && s[pos] != '@') {
                        pos++
                    }
                    if (pos > start) {
                        out += InlineNode.Text(s.substring(start, pos))
                    } else {
                        // Backslash that escapes nothing is kept as plain text
                        out += InlineNode.Text(c.toString())
                        pos++
                    }
                }
            }
        }
        return out
    }

    private fun tryParseLink(): InlineNode.Link? {
        val close = s.indexOf(']', pos + 1)
        if (close < 0 || close + 1 >= s.length || s[close + 1] != '(') return null
        // The URL ends at the first ')' after the '(', so it cannot contain one.
        val parenEnd = s.indexOf(')', close + 2)
        if (parenEnd < 0) return null
        val url = s.substring(close + 2, parenEnd)
        if (!url.startsWith("http://") && !url.startsWith("https://")) return null
        val label = s.substring(pos + 1, close)
        pos = parenEnd + 1
        return InlineNode.Link(label, url)
    }

    private fun tryParseFileRef(): InlineNode.FileRef? {
        val atPos = pos
        if (s[pos] != '@') return null
        pos++ // skip '@'

        // Skip optional whitespace after '@'
        while (pos < s.length && s[pos].isWhitespace()) pos++

        // Take everything up to whitespace, '[' or '('
        val start = pos
        // Markers such as '_' and '*' do not stop the path, so "@p/my_file.kt" keeps its
        // underscore.
        while (pos < s.length && !s[pos].isWhitespace() && s[pos] != '[' && s[pos] != '(' && s[pos] != '\n' && s[pos] != '\r') {
            pos++
        }
        if (pos <= start) {
            pos = atPos
            return null
        }

        val rawPath = s.substring(start, pos).trim()
        if (rawPath.isBlank()) {
            pos = atPos
            return null
        }

        // Text before the first '/' is the display name, the rest is the path
        val slashIdx = rawPath.indexOf('/')
        val displayName: String
        val path: String
        // The slash must follow at least one character: "@proj/src/Main.kt" gives display "proj"
        // and path "src/Main.kt", while "@/abs" and "@name" leave an empty path and are rejected.
        if (slashIdx > 0) {
            displayName = rawPath.substring(0, slashIdx).trim()
            path = rawPath.substring(slashIdx + 1).trim()
        } else {
            // no slash — just use the raw string as display name, path empty
            displayName = rawPath
            path = ""
        }
        if (path.isBlank()) {
            // Every failure puts pos back on the '@' so parse can emit it as Text and rescan what
            // follows.
            pos = atPos
            return null
        }

        // Resolve ~ to user home
        val home = System.getProperty("user.home")
        // Only a leading "~" stands for the home directory; one inside a name, as in "x~", stays.
        val resolved = if (path.startsWith("~")) home + path.drop(1) else path

        return InlineNode.FileRef(displayName, resolved)
    }

    /**
     * Scans from just past the opening marker to the last index where the marker still fits,
     * returning the first occurrence not preceded by a backslash, or -1.
     */
    private fun findClosing(marker: String): Int {
        var i = pos + marker.length
        while (i <= s.length - marker.length) {
            if (s.startsWith(marker, i) && (i == 0 || s[i - 1] != '\\')) return i
            i++
        }
        return -1
    }

    /**
     * '@' is left out and handled on its own; these are the only characters a backslash can
     * escape.
     */
    private fun isMarker(c: Char) = c == '`' || c == '*' || c == '_' || c == '[' || c == '\\'
}
