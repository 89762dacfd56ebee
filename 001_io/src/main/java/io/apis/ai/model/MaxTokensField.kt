/*
 * Each constant carries a string label, which matches the literal request field name for every
 * constant except AUTO.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

// Feldname für das Token-Limit im Request
@Serializable
enum class MaxTokensField(val label: String) {
    AUTO("Automatisch"),
    MAX_TOKENS("max_tokens"),
    MAX_COMPLETION_TOKENS("max_completion_tokens"),
    NUM_PREDICT("num_predict"),
    MAX_OUTPUT_TOKENS("max_output_tokens")
}
