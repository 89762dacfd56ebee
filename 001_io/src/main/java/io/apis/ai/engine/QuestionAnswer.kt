/*
 * Serializable answer to one question: chosen labels plus optional free text.
 */
package io.apis.ai.engine

import kotlinx.serialization.Serializable

@Serializable
data class QuestionAnswer(
    val questionId: String,
    val selectedLabels: List<String>,
    val customText: String? = null
)
