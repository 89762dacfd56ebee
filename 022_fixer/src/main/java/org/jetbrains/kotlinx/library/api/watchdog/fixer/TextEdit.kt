/*
 * Describes replacing the characters from offset to endOffset with text; an insertion has equal
 * offsets.
 */
package org.jetbrains.kotlinx.library.api.watchdog.fixer

public class TextEdit(
    public val offset: Int,
    public val endOffset: Int,
    public val text: String,
) {
    public constructor(offset: Int, text: String) : this(offset, offset, text)

    /**
     * Net change in length: replacing 3 characters with 5 gives +2, and a pure deletion gives a
     * negative value.
     */
    public val lengthDelta: Int get() = text.length - (endOffset - offset)
}
