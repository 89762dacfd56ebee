/*
 * Turns a code snippet and a language hint into a monospaced AnnotatedString for Compose.
 * resolveLanguage maps the hint to a canonical name, tokenize picks one hand-written scanner for
 * that name, and highlight styles each token with a color from a dark or light Theme. Every
 * scanner walks the text once with a local index, and each branch appends the slice it consumed as
 * a Token, so the token texts concatenate back to the input and only their styling differs.
 * Nothing is parsed or validated; whatever a scanner does not recognise becomes PLAIN. The object
 * holds no mutable state, so its functions can be called in any order.
 */
package io.apis.ai.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

/**
 * Lightweight, dependency-free syntax highlighter.
 *
 * The tokenizers are intentionally simple: a single left-to-right pass that
 * emits (span, [TokenType]). Each tokenizer is small and only needs to be
 * right enough to make string literals look like strings while `if/else`
 * looks like a keyword.
 */
object SyntaxHighlighter {

    /** Common keywords shared across the most popular languages. */
    private val KEYWORDS_COMMON = setOf(
        "if", "else", "for", "while", "do", "when", "return", "break", "continue",
        "fun", "function", "def", "class", "interface", "object", "data", "sealed",
        "val", "var", "let", "const", "final", "override", "open", "abstract",
        "public", "private", "protected", "internal", "package", "import", "from",
        "as", "is", "in", "not", "and", "or", "null", "true", "false", "this",
        "super", "new", "try", "catch", "finally", "throw", "export", "default",
        "async", "await", "yield", "with", "match", "case", "struct", "enum",
        "typealias", "typeof", "instanceof", "static", "dynamic", "lateinit",
        "suspend", "inline", "crossinline", "noinline", "reified", "operator",
        "companion", "init", "constructor", "by", "where", "out", "infix",
        "vararg",
    )

    /** Common type identifiers (high-signal "capitalized words"). */
    private val TYPES_COMMON = setOf(
        "String", "Int", "Long", "Double", "Float", "Boolean", "Char", "Byte",
        "Short", "Unit", "Any", "Nothing", "List", "Map", "Set", "Array",
        "Integer", "Object", "Promise", "Record",
        "number", "string", "boolean", "any", "void", "never", "unknown",
    )

    // Canonical language names produced by `resolveLanguage`.
    private val supportedLanguages = setOf(
        "kotlin", "java", "python", "javascript", "typescript",
        "json", "html", "xml", "svg", "css", "sql", "shell", "yaml", "markdown",
        "text",
    )

    /**
     * Maps a language hint or file extension to its canonical name. Unknown hints are
     * returned lowercased and trimmed; a null hint becomes "text".
     */
    fun resolveLanguage(language: String?): String = when (language?.lowercase()?.trim()) {
        "kotlin", "kt", "kts" -> "kotlin"
        "java" -> "java"
        "python", "py" -> "python"
        "javascript", "js" -> "javascript"
        "typescript", "ts" -> "typescript"
        "json" -> "json"
        "html", "htm" -> "html"
        "xml" -> "xml"
        "svg" -> "svg"
        "css" -> "css"
        "sql" -> "sql"
        "bash", "sh", "shell", "zsh", "fish" -> "shell"
        "yaml", "yml" -> "yaml"
        "markdown", "md" -> "markdown"
        else -> language?.lowercase()?.trim() ?: "text"
    }

    /**
     * Only canonical names in supportedLanguages count. An unrecognised hint such as "rust"
     * resolves to "rust" and yields false, while null resolves to "text" and yields true.
     * highlight does not consult this check, so unsupported languages still go through the generic
     * scanner.
     */
    fun isSupported(language: String?): Boolean {
        val resolved = resolveLanguage(language)
        return resolved in supportedLanguages
    }

    /** Highlight [code] using [language] and returned as [AnnotatedString]. */
    fun highlight(code: String, language: String?, darkBackground: Boolean = true): AnnotatedString {
        // The hint is normalised before tokenizing, so aliases like "kt" or "yml" reach the same
        // scanner as their full names. darkBackground only swaps the palette and never changes the
        // tokens.
        val l = resolveLanguage(language)
        val theme = if (darkBackground) darkTheme() else lightTheme()
        val tokens = tokenize(code, l)
        // Tokens are appended in scanner order, each in its own styled span; since the tokens
        // cover the input end to end, the resulting text equals code character for character.
        return buildAnnotatedString {
            tokens.forEach { tk ->
                val style = when (tk.type) {
                    // Only KEYWORD and TYPE are bold; the other kinds differ by color alone. The
                    // when is exhaustive over TokenType, so adding a kind needs a new branch here
                    // and a new Theme field.
                    TokenType.KEYWORD -> SpanStyle(color = theme.keyword, fontWeight = FontWeight.Bold)
                    TokenType.TYPE -> SpanStyle(color = theme.type, fontWeight = FontWeight.Bold)
                    TokenType.STRING -> SpanStyle(color = theme.string)
                    TokenType.NUMBER -> SpanStyle(color = theme.number)
                    TokenType.COMMENT -> SpanStyle(color = theme.comment)
                    TokenType.FUNCTION -> SpanStyle(color = theme.function)
                    TokenType.OPERATOR -> SpanStyle(color = theme.operator)
                    TokenType.PUNCTUATION -> SpanStyle(color = theme.punctuation)
                    TokenType.PLAIN -> SpanStyle(color = theme.plain)
                }
                // Monospace is added to each span rather than once around the whole string, so
                // every appended token carries the font family together with its color.
                withStyle(style = style.copy(fontFamily = FontFamily.Monospace)) {
                    append(tk.text)
                }
            }
        }
    }

    // ----- Theme -----------------------------------------------------------

    data class Theme(
        val plain: Color = Color(0xFFECFDF5),
        val keyword: Color = Color(0xFF7DD3FC),
        val string: Color = Color(0xFF86EFAC),
        val number: Color = Color(0xFFFDBA74),
        val comment: Color = Color(0xFF94A3B8),
        val function: Color = Color(0xFF93C5FD),
        val type: Color = Color(0xFF5EEAD4),
        val operator: Color = Color(0xFFA5B4FC),
        val punctuation: Color = Color(0xFFCBD5E1),
    )

    /**
     * The dark palette is simply the Theme constructor defaults.
     */
    private fun darkTheme() = Theme()

    /**
     * Overrides every color field, so no dark default carries into the light palette.
     */
    private fun lightTheme() = Theme(
        plain = Color(0xFF1F2937),
        keyword = Color(0xFF0369A1),
        string = Color(0xFF15803D),
        number = Color(0xFF9A3412),
        comment = Color(0xFF64748B),
        function = Color(0xFF1D4ED8),
        type = Color(0xFF0F766E),
        operator = Color(0xFF4338CA),
        punctuation = Color(0xFF374151),
    )

    /**
     * One scanned slice of the input plus the kind that selects its style; the text holds at least
     * one character because every branch advances the cursor before slicing.
     */
    private data class Token(val text: String, val type: TokenType)

    /**
     * The kinds highlight can style. Scanners reuse them loosely, for instance NUMBER for CSS hash
     * values and TYPE for shell variables.
     */
    private enum class TokenType {
        KEYWORD, TYPE, STRING, NUMBER, COMMENT, FUNCTION, OPERATOR, PUNCTUATION, PLAIN
    }

    // ----- Tokenizers ------------------------------------------------------

    private fun tokenize(code: String, language: String): List<Token> = when (language) {
        "json" -> tokenizeJson(code)
        "html", "xml", "svg" -> tokenizeXml(code)
        "css" -> tokenizeCss(code)
        "yaml" -> tokenizeYaml(code)
        "markdown" -> tokenizeMarkdown(code)
        "sql" -> tokenizeSql(code)
        "shell" -> tokenizeShell(code)
        "kotlin", "java", "javascript", "typescript", "python" -> tokenizeGeneric(code)
        else -> tokenizeGeneric(code)
    }

    /** Fallback tokenizer for C-like languages and anything without a dedicated tokenizer. */
    private fun tokenizeGeneric(code: String): List<Token> {
        // The helpers below are local functions closing over tokens, i and n, so they all read and
        // move the same cursor; each must be called only when code[i] is the first character of
        // its run.
        val tokens = mutableListOf<Token>()
        var i = 0
        val n = code.length

        // ----- Run readers: each advances the shared cursor `i` past the run it returns.

        fun readString(quote: Char): String {
            // Starts on the opening quote and includes it in the result. Only the same quote
            // character closes the string, so a ' inside "..." does not end it.
            val start = i
            i++
            while (i < n) {
                val c = code[i]
                // A backslash skips itself and the next character, so an escaped quote does not
                // close the string; the i + 1 < n check keeps a trailing backslash from moving i
                // past n.
                if (c == '\\' && i + 1 < n) { i += 2; continue }
                if (c == quote) { i++; break }
                i++
            }
            // An unterminated string runs to the end of the input, so the rest of the snippet is
            // colored as a string.
            return code.substring(start, i)
        }

        // Stops before the newline, leaving it to the whitespace branch of the main loop.
        fun readLineComment(): String {
            val start = i
            while (i < n && code[i] != '\n') i++
            return code.substring(start, i)
        }

        fun readBlockComment(): String {
            val start = i
            while (i + 1 < n) {
                if (code[i] == '*' && code[i + 1] == '/') { i += 2; break }
                i++
            }
            return code.substring(start, i)
        }

        // Reads digits with '_' separators, at most one fractional part and an optional exponent.
        // For "1.5e-3" it takes "1", the '.' because '5' follows, "5", then 'e', '-' and "3" and
        // stops. For "0x1F" it returns only "0", and "x1F" is then read as a word.
        fun readNumber(): String {
            val start = i
            var seenDot = false
            while (i < n) {
                val c = code[i]
                if (c.isDigit() || c == '_') { i++; continue }
                // A dot counts only when a digit follows, so in "1..2" the number ends at "1".
                // seenDot blocks a second fraction, so "1.2.3" reads as "1.2", then '.'
                // punctuation and "3".
                if (c == '.' && !seenDot && i + 1 < n && code[i + 1].isDigit()) {
                    seenDot = true; i++; continue
                }
                // An exponent is taken only when a sign or digit follows the 'e', so in "3em" the
                // number is "3" and "em" becomes a word. After an exponent the loop breaks, so
                // nothing else is appended to the number.
                if ((c == 'e' || c == 'E') && i + 1 < n && (code[i + 1] in "+-" || code[i + 1].isDigit())) {
                    i++
                    if (i < n && code[i] in "+-") i++
                    while (i < n && (code[i].isDigit() || code[i] == '_')) i++
                    break
                }
                break
            }
            return code.substring(start, i)
        }

        /** Returns (word, nextIndex) for the identifier starting at the cursor. */
        fun readWord(): Pair<String, Int> {
            // The caller has already checked that code[i] is a letter or '_'; digits are allowed
            // after the first character, so "item2" is one word.
            val start = i
            while (i < n && (code[i].isLetterOrDigit() || code[i] == '_')) i++
            return code.substring(start, i) to i
        }

        // Checks run in order and the first match wins: keyword set, type set, capitalised word,
        // then call. So "String(" is TYPE rather than FUNCTION because the type checks come first.
        fun classifyWord(word: String, nextIndex: Int): TokenType = when {
            word in KEYWORDS_COMMON -> TokenType.KEYWORD
            word in TYPES_COMMON -> TokenType.TYPE
            // A leading capital marks a type unless the word contains '_', so "Foo" is TYPE while
            // "MAX_SIZE" drops through to the call check or PLAIN.
            word.firstOrNull()?.isUpperCase() == true && word.contains('_').not() -> TokenType.TYPE
            // Looks only at the very next character, so "run(" is FUNCTION but "run (" with a
            // space is PLAIN.
            nextIndex < n && code[nextIndex] == '(' -> TokenType.FUNCTION
            else -> TokenType.PLAIN
        }

        // Branch order matters: comment openers are tested before '/' can reach the operator
        // branch, and digits before letters, so a number never starts a word.
        while (i < n) {
            val c = code[i]
            when {
                c.isWhitespace() -> {
                    val start = i
                    while (i < n && code[i].isWhitespace()) i++
                    tokens += Token(code.substring(start, i), TokenType.PLAIN)
                }
                // Single quotes and backticks are read exactly like double quotes, so char
                // literals and template strings all become STRING.
                c == '"' || c == '\'' || c == '`' -> {
                    tokens += Token(readString(c), TokenType.STRING)
                }
                c == '/' && i + 1 < n && code[i + 1] == '/' -> {
                    tokens += Token(readLineComment(), TokenType.COMMENT)
                }
                c == '/' && i + 1 < n && code[i + 1] == '*' -> {
                    tokens += Token(readBlockComment(), TokenType.COMMENT)
                }
                // '#' opens a comment only at the start of input or after whitespace, so in "a#b"
                // the '#' falls to the final branch and is emitted as one PLAIN character.
                c == '#' && (i == 0 || code[i - 1].isWhitespace()) -> {
                    // Shell-style comment.
                    tokens += Token(readLineComment(), TokenType.COMMENT)
                }
                // Letters after digits start a new token, so "10px" gives NUMBER "10" followed by
                // the word "px".
                c.isDigit() -> {
                    tokens += Token(readNumber(), TokenType.NUMBER)
                }
                c.isLetter() || c == '_' -> {
                    val (word, next) = readWord()
                    tokens += Token(word, classifyWord(word, next))
                }
                // At most two characters are taken: a repeat of the first, a following '=', or '-'
                // then '>'. So "+=" and "->" are single tokens, while "===" becomes "==" and "=",
                // and "<<=" becomes "<<" and "=".
                c in "+-*/%=<>!&|^~?:" -> {
                    val start = i
                    i++
                    // Two-char operators: doubled (==, ++, <<), compound (+=, !=) and ->.
                    if (i < n && code[i] == c) i++
                    else if (i < n && code[i] == '=') i++
                    else if (c == '-' && i < n && code[i] == '>') i++
                    tokens += Token(code.substring(start, i), TokenType.OPERATOR)
                }
                // One token per character, with no grouping of adjacent punctuation.
                c in "(){}[],;." -> {
                    tokens += Token(c.toString(), TokenType.PUNCTUATION); i++
                }
                else -> {
                    // Anything unrecognised, such as '@' or '$', is emitted one character at a
                    // time so the loop always advances.
                    tokens += Token(c.toString(), TokenType.PLAIN); i++
                }
            }
        }
        return tokens
    }

    /**
     * Scans JSON-like text with its own rules for strings, numbers, structural characters and the
     * three literal words; nesting and validity are not checked.
     */
    private fun tokenizeJson(code: String): List<Token> {
        val tokens = mutableListOf<Token>()
        var i = 0
        val n = code.length
        while (i < n) {
            val c = code[i]
            when {
                c.isWhitespace() -> {
                    val start = i; while (i < n && code[i].isWhitespace()) i++
                    tokens += Token(code.substring(start, i), TokenType.PLAIN)
                }
                // Same escape rule as the generic reader: a backslash skips the next character,
                // and a missing closing quote runs the string to the end.
                c == '"' -> {
                    val start = i
                    i++
                    while (i < n) {
                        if (code[i] == '\\' && i + 1 < n) { i += 2; continue }
                        if (code[i] == '"') { i++; break }
                        i++
                    }
                    tokens += Token(code.substring(start, i), TokenType.STRING)
                }
                // A leading '-' is always taken, then any digits and dots, so "-1.5" and "1.2.3"
                // are each one NUMBER. Exponents are not read: in "1e5" only "1" is a number, 'e'
                // is PLAIN and "5" is a second NUMBER.
                c.isDigit() || c == '-' -> {
                    val start = i
                    if (c == '-') i++
                    while (i < n && (code[i].isDigit() || code[i] == '.')) i++
                    tokens += Token(code.substring(start, i), TokenType.NUMBER)
                }
                c in "{}[]:," -> {
                    // The colon between key and value is styled as an operator; the other
                    // structural characters are punctuation.
                    tokens += Token(c.toString(), if (c == ':') TokenType.OPERATOR else TokenType.PUNCTUATION)
                    i++
                }
                // The literals are matched by prefix with no word-boundary check, so unquoted
                // "nullable" yields "null" as KEYWORD followed by each remaining letter as its own
                // PLAIN token. Keys never reach here because they start with a quote.
                code.startsWith("true", i) || code.startsWith("false", i) || code.startsWith("null", i) -> {
                    val word = when {
                        code.startsWith("true", i) -> "true"
                        code.startsWith("false", i) -> "false"
                        else -> "null"
                    }
                    tokens += Token(word, TokenType.KEYWORD)
                    i += word.length
                }
                else -> { tokens += Token(c.toString(), TokenType.PLAIN); i++ }
            }
        }
        return tokens
    }

    /**
     * A tag name ends at '>', at '/', or at a space, newline or tab, so "<br/>" yields the name
     * token "<br".
     */
    private val XML_TAG_STOP = setOf('>', '/', ' ', '\n', '\t')
    /**
     * An attribute name also ends at '=', so in id="x" the name is "id".
     */
    private val XML_ATTR_STOP = setOf('=', '>', '/', ' ', '\n', '\t')

    /**
     * Handles HTML, XML and SVG in one pass with three cases chosen by the current character:
     * markup declarations and comments, tags with their attributes, and text between tags. Tag
     * interiors are consumed inside the tag branch, so the outer loop only ever starts on text or
     * a '<'.
     */
    private fun tokenizeXml(code: String): List<Token> {
        val tokens = mutableListOf<Token>()
        var i = 0
        val n = code.length
        while (i < n) {
            val c = code[i]
            when {
                // Any "<!" enters this branch, so comments and declarations such as DOCTYPE both
                // come out as a single COMMENT token.
                c == '<' && i + 1 < n && code[i + 1] == '!' -> {
                    // <!-- comment --> or <!DOCTYPE ...>
                    val start = i
                    if (code.substring(i).startsWith("<!--")) {
                        i += 4
                        // Searches for "-->" while keeping the three-character window inside the
                        // input; if none is found i stops at n - 2 and minOf(i + 3, n) clamps the
                        // end to n, so an unclosed comment runs to the end.
                        while (i + 2 < n && !(code[i] == '-' && code[i + 1] == '-' && code[i + 2] == '>')) i++
                        i = minOf(i + 3, n)
                    } else {
                        // A declaration ends at the first '>', which is included when found.
                        while (i < n && code[i] != '>') i++
                        if (i < n) i++
                    }
                    tokens += Token(code.substring(start, i), TokenType.COMMENT)
                }
                // The tag token covers '<', an optional '/' for closing tags and the name, so
                // "</div>" yields "</div" and then ">" as two KEYWORD tokens.
                c == '<' -> {
                    // Tag name.
                    val start = i
                    i++
                    if (i < n && code[i] == '/') i++
                    while (i < n && code[i] !in XML_TAG_STOP) i++
                    tokens += Token(code.substring(start, i), TokenType.KEYWORD)
                    // Consume tag-internal attrs until '>'
                    while (i < n && code[i] != '>') {
                        // Each step classifies one run inside the tag: whitespace, a quoted value,
                        // '=', a self-closing "/>", a lone '/', or an attribute name. For
                        // class="a" this gives "class" FUNCTION, "=" OPERATOR and "\"a\"" STRING.
                        // The loop ends at '>' or at end of input.
                        when {
                            code[i].isWhitespace() -> {
                                val ws = i
                                while (i < n && code[i].isWhitespace()) i++
                                tokens += Token(code.substring(ws, i), TokenType.PLAIN)
                            }
                            // A quoted value ends at the matching quote; a backslash skips one
                            // character, and an unclosed value runs to the end of the input.
                            code[i] == '"' || code[i] == '\'' -> {
                                val strStart = i
                                val q = code[i]
                                i++
                                while (i < n && code[i] != q) {
                                    if (code[i] == '\\' && i + 1 < n) { i += 2; continue }
                                    i++
                                }
                                if (i < n) i++
                                tokens += Token(code.substring(strStart, i), TokenType.STRING)
                            }
                            code[i] == '=' -> {
                                tokens += Token("=", TokenType.OPERATOR); i++
                            }
                            // The self-closing marker already includes the '>', so the loop is
                            // left with break and the '>' check after it finds nothing to add.
                            code[i] == '/' && i + 1 < n && code[i + 1] == '>' -> {
                                tokens += Token("/>", TokenType.KEYWORD); i += 2
                                break
                            }
                            code[i] == '/' -> {
                                tokens += Token("/", TokenType.KEYWORD); i++
                            }
                            else -> {
                                // An attribute name runs up to the next '=', '>', '/' or
                                // whitespace; the i == attr step makes the loop advance by at
                                // least one character.
                                val attr = i
                                while (i < n && code[i] !in XML_ATTR_STOP) i++
                                if (i == attr) i++
                                tokens += Token(code.substring(attr, i), TokenType.FUNCTION)
                            }
                        }
                    }
                    // The closing '>' is its own KEYWORD token; an unclosed tag at end of input
                    // adds nothing here.
                    if (i < n && code[i] == '>') { tokens += Token(">", TokenType.KEYWORD); i++ }
                }
                else -> {
                    // Text content between tags.
                    val start = i
                    // Text runs up to the next '<' and is never split, so entities such as &amp;
                    // stay PLAIN.
                    while (i < n && code[i] != '<') i++
                    tokens += Token(code.substring(start, i), TokenType.PLAIN)
                }
            }
        }
        return tokens
    }

    /**
     * Characters that end a CSS word. '(' and ')' are listed but have no branch of their own, so
     * each reaches the word branch and becomes a one-character token.
     */
    private val CSS_WORD_STOP = setOf(' ', '\n', '\t', '{', '}', ':', ';', ',', '/', '"', '\'', '(', ')')

    /**
     * Scans CSS one run at a time with the first character choosing the kind: comments, hash
     * values, strings, punctuation, class selectors, at-rules, numbers with units, and finally
     * words passed to classifyCssWord.
     */
    private fun tokenizeCss(code: String): List<Token> {
        val tokens = mutableListOf<Token>()
        var i = 0
        val n = code.length
        while (i < n) {
            val c = code[i]
            when {
                c.isWhitespace() -> {
                    val start = i; while (i < n && code[i].isWhitespace()) i++
                    tokens += Token(code.substring(start, i), TokenType.PLAIN)
                }
                c == '/' && i + 1 < n && code[i + 1] == '*' -> {
                    val start = i
                    i += 2
                    while (i + 1 < n && !(code[i] == '*' && code[i + 1] == '/')) i++
                    i = minOf(i + 2, n)
                    tokens += Token(code.substring(start, i), TokenType.COMMENT)
                }
                // A '#' run of letters, digits and '-' is styled as NUMBER, so hex colors like
                // "#fff" and ID selectors like "#main" look the same.
                c == '#' -> {
                    val start = i
                    i++
                    while (i < n && (code[i].isLetterOrDigit() || code[i] == '-')) i++
                    tokens += Token(code.substring(start, i), TokenType.NUMBER)
                }
                c == '"' || c == '\'' -> {
                    val start = i
                    val q = c
                    i++
                    while (i < n && code[i] != q) {
                        if (code[i] == '\\' && i + 1 < n) { i += 2; continue }
                        i++
                    }
                    if (i < n) i++
                    tokens += Token(code.substring(start, i), TokenType.STRING)
                }
                c == '{' || c == '}' || c == ':' || c == ';' || c == ',' -> {
                    tokens += Token(c.toString(), TokenType.PUNCTUATION); i++
                }
                // A leading '.' starts a TYPE run such as ".btn-primary"; a number like "0.5" is
                // unaffected because its first character is a digit.
                c == '.' -> {
                    val start = i
                    i++
                    while (i < n && (code[i].isLetterOrDigit() || code[i] == '-' || code[i] == '_')) i++
                    tokens += Token(code.substring(start, i), TokenType.TYPE)
                }
                // At-rules such as "@media" become a single KEYWORD token.
                c == '@' -> {
                    val start = i
                    i++
                    while (i < n && (code[i].isLetterOrDigit() || code[i] == '-')) i++
                    tokens += Token(code.substring(start, i), TokenType.KEYWORD)
                }
                // Digits, dots, '%' and any letter from the unit string are taken in any order, so
                // "12.5rem", "100%" and "1px" are each one NUMBER token.
                c.isDigit() -> {
                    val start = i
                    while (i < n && (code[i].isDigit() || code[i] == '.' || code[i] == '%' || code[i] in "pxemremvwvhptcm")) i++
                    tokens += Token(code.substring(start, i), TokenType.NUMBER)
                }
                else -> {
                    // identifiers + property names
                    val start = i
                    // A word runs to the next stop character, so "font-size" stays whole because
                    // '-' is not a stop. When the current character is itself a stop with no
                    // branch, such as '(' or a lone '/', the guard below emits it alone so the
                    // loop keeps moving.
                    while (i < n && code[i] !in CSS_WORD_STOP) i++
                    if (i == start) { i++ } // always make progress
                    val word = code.substring(start, i)
                    tokens += Token(word, classifyCssWord(word))
                }
            }
        }
        return tokens
    }

    /**
     * Value keywords; "!important" matches as one word because '!' is not a CSS stop character.
     */
    private val CSS_KEYWORDS = setOf(
        "!important", "inherit", "initial", "unset", "revert", "none", "auto",
        "transparent", "currentColor",
    )

    /**
     * Custom properties starting with "--" and listed property names share FUNCTION styling; the
     * prefix test comes first, so names like "--gap" need no listing.
     */
    private fun classifyCssWord(word: String): TokenType = when {
        word.startsWith("--") -> TokenType.FUNCTION
        word in CSS_PROPERTIES -> TokenType.FUNCTION
        word in CSS_KEYWORDS -> TokenType.KEYWORD
        word.firstOrNull()?.isUpperCase() == true -> TokenType.TYPE
        else -> TokenType.PLAIN
    }

    /**
     * Only names listed here get property styling; other property names fall to the capital-letter
     * rule or PLAIN.
     */
    private val CSS_PROPERTIES = setOf(
        "color", "background", "background-color", "border", "margin", "padding",
        "width", "height", "display", "position", "top", "left", "right", "bottom",
        "font-size", "font-family", "font-weight", "text-align", "line-height",
        "flex", "grid", "gap", "justify-content", "align-items", "overflow",
        "cursor", "opacity", "transform", "transition", "animation", "box-shadow",
        "border-radius", "z-index", "min-width", "max-width", "min-height", "max-height",
        "white-space", "word-wrap", "box-sizing", "content", "pointer-events",
    )

    /**
     * Stops for plain YAML words; '-' is not among them, so "foo-bar" stays one word while a '-'
     * that begins a token is punctuation.
     */
    private val YAML_WORD_STOP = setOf(' ', '\n', '\t', ':', '#', '"', '\'')

    /**
     * A flat YAML scan that tracks no indentation or structure: comments, quoted strings, ':' and
     * '-' markers, leading-digit numbers, whitespace and plain words. Keys and values are both
     * PLAIN, separated only by the ':' token.
     */
    private fun tokenizeYaml(code: String): List<Token> {
        val tokens = mutableListOf<Token>()
        var i = 0
        val n = code.length
        while (i < n) {
            val c = code[i]
            when {
                // A '#' anywhere starts a comment to the end of the line, including one right
                // after a word, since '#' also stops the word branch.
                c == '#' -> {
                    val start = i
                    while (i < n && code[i] != '\n') i++
                    tokens += Token(code.substring(start, i), TokenType.COMMENT)
                }
                c == '"' || c == '\'' -> {
                    val start = i
                    val q = c
                    i++
                    while (i < n && code[i] != q) {
                        if (code[i] == '\\' && i + 1 < n) { i += 2; continue }
                        i++
                    }
                    if (i < n) i++
                    tokens += Token(code.substring(start, i), TokenType.STRING)
                }
                // Every ':' and every '-' that begins a token is punctuation, so list dashes and
                // the sign of "-3" are styled alike, with "3" then read as a NUMBER.
                c == ':' || c == '-' -> {
                    tokens += Token(c.toString(), TokenType.PUNCTUATION); i++
                }
                // Digits and dots in any number, so "1.2.3" is one NUMBER; a word that only
                // contains digits, like "v2", goes to the word branch.
                c.isDigit() -> {
                    val start = i
                    while (i < n && (code[i].isDigit() || code[i] == '.')) i++
                    tokens += Token(code.substring(start, i), TokenType.NUMBER)
                }
                c.isWhitespace() -> {
                    val start = i; while (i < n && code[i].isWhitespace()) i++
                    tokens += Token(code.substring(start, i), TokenType.PLAIN)
                }
                else -> {
                    // Each earlier branch claims its first character, so the character here is
                    // never a stop and the run is at least one character long.
                    val start = i
                    while (i < n && code[i] !in YAML_WORD_STOP) i++
                    tokens += Token(code.substring(start, i), TokenType.PLAIN)
                }
            }
        }
        return tokens
    }

    /**
     * Marks Markdown syntax without tracking blocks or pairing delimiters: heading hashes,
     * emphasis runs, link and image text, link targets and ordered-list numbers. Other characters,
     * including ordinary prose, are emitted one per PLAIN token.
     */
    private fun tokenizeMarkdown(code: String): List<Token> {
        val tokens = mutableListOf<Token>()
        var i = 0
        val n = code.length
        while (i < n) {
            val c = code[i]
            when {
                // Any run of '#' is styled as a heading marker wherever it occurs, not only at
                // line start.
                c == '#' -> {
                    val start = i
                    while (i < n && code[i] == '#') i++
                    tokens += Token(code.substring(start, i), TokenType.KEYWORD)
                }
                // A run of one repeated marker, so "**" is one token but "*_" is two; closing
                // delimiters are styled the same way as opening ones.
                c == '*' || c == '_' || c == '`' || c == '~' -> {
                    val start = i
                    while (i < n && code[i] == c) i++
                    tokens += Token(code.substring(start, i), TokenType.OPERATOR)
                }
                // Image syntax ![alt] is consumed through its ']', so the '[' branch does not read
                // it again; a ']' followed by '(' is left for the link-target branch.
                c == '!' && i + 1 < n && code[i + 1] == '[' -> {
                    // For "![logo](a.png)" this yields "![logo" as FUNCTION, then "](a.png)" from
                    // the link-target branch.
                    val start = i
                    i += 2
                    while (i < n && code[i] != ']') i++
                    if (i < n && code.getOrNull(i + 1) != '(') i++
                    tokens += Token(code.substring(start, i), TokenType.FUNCTION)
                }
                // Link text "[docs](x)" becomes "[docs" STRING with the ']' left for the target
                // branch, while "[note]" with no '(' after it is taken whole including the ']'.
                c == '[' -> {
                    val start = i
                    i++
                    while (i < n && code[i] != ']') i++
                    if (i < n && code.getOrNull(i + 1) != '(') i++
                    tokens += Token(code.substring(start, i), TokenType.STRING)
                }
                // Runs from ']' through the next ')', which is included when present; an unclosed
                // target runs to the end of input.
                c == ']' && i + 1 < n && code[i + 1] == '(' -> {
                    val start = i
                    i += 2
                    while (i < n && code[i] != ')') i++
                    if (i < n) i++
                    tokens += Token(code.substring(start, i), TokenType.FUNCTION)
                }
                // Digits count as a list number only at the very start of a line, with a following
                // '.' included, so "1." at line start is one NUMBER while "42" in prose is two
                // PLAIN characters.
                c.isDigit() && (i == 0 || code[i - 1] == '\n') -> {
                    val start = i
                    while (i < n && code[i].isDigit()) i++
                    if (i < n && code[i] == '.') i++
                    tokens += Token(code.substring(start, i), TokenType.NUMBER)
                }
                else -> {
                    // Adjacent one-character PLAIN tokens still render as continuous text because
                    // highlight appends them in order.
                    tokens += Token(c.toString(), TokenType.PLAIN); i++
                }
            }
        }
        return tokens
    }

    /**
     * Stored uppercase; tokenizeSql uppercases each word before lookup, so "select" and "Select"
     * also match.
     */
    private val SQL_KEYWORDS = setOf(
        "SELECT", "FROM", "WHERE", "INSERT", "UPDATE", "DELETE", "CREATE", "DROP",
        "TABLE", "INDEX", "VIEW", "JOIN", "INNER", "LEFT", "RIGHT", "OUTER",
        "ON", "GROUP", "ORDER", "BY", "HAVING", "LIMIT", "OFFSET", "VALUES",
        "SET", "AND", "OR", "NOT", "NULL", "IS", "IN", "EXISTS", "BETWEEN",
        "LIKE", "AS", "DISTINCT", "ALL", "UNION", "INTERSECT", "EXCEPT",
        "CASE", "WHEN", "THEN", "ELSE", "END", "IF", "ALTER", "ADD",
        "COLUMN", "PRIMARY", "KEY", "FOREIGN", "REFERENCES", "CONSTRAINT",
        "UNIQUE", "DEFAULT", "AUTO_INCREMENT",
    )

    /**
     * Scans SQL with case-insensitive keywords, quoted strings, "--" line comments, unsigned
     * numbers and one-character operators and punctuation; identifiers and function names stay
     * PLAIN.
     */
    private fun tokenizeSql(code: String): List<Token> {
        val tokens = mutableListOf<Token>()
        var i = 0
        val n = code.length
        while (i < n) {
            val c = code[i]
            when {
                c.isWhitespace() -> {
                    val start = i; while (i < n && code[i].isWhitespace()) i++
                    tokens += Token(code.substring(start, i), TokenType.PLAIN)
                }
                // Both quote styles become STRING. A backslash skips one character, and a doubled
                // quote as in 'it''s' closes and reopens the string, giving two adjacent STRING
                // tokens.
                c == '\'' || c == '"' -> {
                    val start = i
                    val q = c
                    i++
                    while (i < n && code[i] != q) {
                        if (code[i] == '\\' && i + 1 < n) { i += 2; continue }
                        i++
                    }
                    if (i < n) i++
                    tokens += Token(code.substring(start, i), TokenType.STRING)
                }
                // Only a doubled '-' starts a comment; a single '-' falls to the final branch as
                // PLAIN.
                c == '-' && i + 1 < n && code[i + 1] == '-' -> {
                    val start = i
                    while (i < n && code[i] != '\n') i++
                    tokens += Token(code.substring(start, i), TokenType.COMMENT)
                }
                c.isDigit() -> {
                    val start = i
                    while (i < n && (code[i].isDigit() || code[i] == '.')) i++
                    tokens += Token(code.substring(start, i), TokenType.NUMBER)
                }
                // '*' is punctuation here, covering SELECT *; only '=', '<', '>' and '!' are
                // operators, each one character long, so "<=" is two tokens.
                c in "(),;.*=<>!" -> {
                    tokens += Token(c.toString(), if (c in "=<>!") TokenType.OPERATOR else TokenType.PUNCTUATION)
                    i++
                }
                c.isLetter() || c == '_' -> {
                    val start = i
                    while (i < n && (code[i].isLetterOrDigit() || code[i] == '_')) i++
                    val word = code.substring(start, i)
                    // Matching uses the uppercased form while the token keeps the original text,
                    // so "select" is shown as typed but styled as KEYWORD.
                    val upper = word.uppercase()
                    tokens += Token(word, if (upper in SQL_KEYWORDS) TokenType.KEYWORD else TokenType.PLAIN)
                }
                else -> { tokens += Token(c.toString(), TokenType.PLAIN); i++ }
            }
        }
        return tokens
    }

    /**
     * Shell reserved words and common builtins, matched case-sensitively.
     */
    private val SHELL_KEYWORDS = setOf(
        "if", "then", "else", "elif", "fi", "for", "while", "do", "done", "case",
        "esac", "in", "function", "return", "break", "continue", "export", "local",
        "readonly", "unset", "source", "alias", "exit",
    )

    /**
     * Scans shell text: whitespace, '#' comments, quoted strings, '$' expansions, runs of
     * redirection and control characters, numbers and path-like words. Commands and arguments are
     * PLAIN unless they appear in SHELL_KEYWORDS.
     */
    private fun tokenizeShell(code: String): List<Token> {
        val tokens = mutableListOf<Token>()
        var i = 0
        val n = code.length
        while (i < n) {
            val c = code[i]
            when {
                c.isWhitespace() -> {
                    val start = i; while (i < n && code[i].isWhitespace()) i++
                    tokens += Token(code.substring(start, i), TokenType.PLAIN)
                }
                // Any '#' that begins a token starts a comment, including one right after a word
                // as in "a#b", because '#' also ends the word branch; "$#" is unaffected because
                // '$' claims it first.
                c == '#' -> {
                    val start = i
                    while (i < n && code[i] != '\n') i++
                    tokens += Token(code.substring(start, i), TokenType.COMMENT)
                }
                // Single quotes, double quotes and backticks are each read to the matching
                // character with a backslash skipping one character; expansions inside double
                // quotes are not split out.
                c == '"' || c == '\'' || c == '`' -> {
                    val start = i
                    val q = c
                    i++
                    while (i < n && code[i] != q) {
                        if (code[i] == '\\' && i + 1 < n) { i += 2; continue }
                        i++
                    }
                    if (i < n) i++
                    tokens += Token(code.substring(start, i), TokenType.STRING)
                }
                // ${...} runs to the closing brace and $# is the argument count. Otherwise letters,
                // digits and '_' follow, so $HOME and $1 are read whole and a bare $ is a
                // one-character token.
                c == '$' -> {
                    // Styled as TYPE so variables stand apart from commands; an unclosed "${" runs
                    // to the end of the input.
                    val start = i
                    i++
                    if (i < n && code[i] == '{') {
                        i++; while (i < n && code[i] != '}') i++; if (i < n) i++
                    } else if (i < n && code[i] == '#') {
                        i++
                    } else {
                        while (i < n && (code[i].isLetterOrDigit() || code[i] == '_')) i++
                    }
                    tokens += Token(code.substring(start, i), TokenType.TYPE)
                }
                // Any mix of these characters forms one token, so "&&", "||", ">>" and ";;" are
                // single OPERATOR tokens; "2>&1" gives NUMBER "2", OPERATOR ">&" and NUMBER "1".
                c == '|' || c == '&' || c == ';' || c == '>' || c == '<' || c == '=' -> {
                    val start = i
                    while (i < n && code[i] in "|&;><=") i++
                    tokens += Token(code.substring(start, i), TokenType.OPERATOR)
                }
                // Numbers start only at a token boundary; digits inside a word such as "x86" stay
                // part of that word.
                c.isDigit() -> {
                    val start = i
                    while (i < n && (code[i].isDigit() || code[i] == '.')) i++
                    tokens += Token(code.substring(start, i), TokenType.NUMBER)
                }
                // Words may start with '/' or '.' and continue through '_', '/', '-' and '.', so
                // "/usr/bin/env" and "./run.sh" are single tokens. A leading '-' is not accepted
                // here, so "-la" is a one-character PLAIN "-" followed by "la".
                c.isLetter() || c == '_' || c == '/' || c == '.' -> {
                    val start = i
                    while (i < n && (code[i].isLetterOrDigit() || code[i] in "_/-." )) i++
                    val word = code.substring(start, i)
                    tokens += Token(word, if (word in SHELL_KEYWORDS) TokenType.KEYWORD else TokenType.PLAIN)
                }
                else -> { tokens += Token(c.toString(), TokenType.PLAIN); i++ }
            }
        }
        return tokens
    }
}
