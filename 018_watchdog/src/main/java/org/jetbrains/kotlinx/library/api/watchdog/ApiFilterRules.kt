package org.jetbrains.kotlinx.library.api.watchdog

internal data class ApiFilterRules(
    val excludedNames: Set<String> = emptySet(),
    val excludedAnnotations: Set<String> = emptySet(),
    val includedNames: Set<String> = emptySet(),
    val includedAnnotations: Set<String> = emptySet(),
) {
    fun withoutUnusableRules(): ApiFilterRules =
        copy(
            excludedNames = excludedNames.usableRules(),
            excludedAnnotations = excludedAnnotations.usableRules(),
            includedNames = includedNames.usableRules(),
            includedAnnotations = includedAnnotations.usableRules(),
        )

    /**
     * Trims each rule, drops unusable ones and merges duplicates that differed only by surrounding
     * whitespace, keeping first-seen order.
     */
    private fun Set<String>.usableRules(): Set<String> =
        asSequence()
            .map(String::trim)
            .filter(::isUsableRule)
            .toCollection(linkedSetOf())

    companion object {
        // Rejects blank rules and any containing whitespace or a colon.
        fun isUsableRule(rule: String): Boolean =
            rule.isNotBlank() && rule.none { it.isWhitespace() || it == ':' }
    }
}
