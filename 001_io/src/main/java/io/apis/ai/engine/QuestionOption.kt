/*
 * Serializable answer choice; description defaults to empty, recommended flag to false.
 */
package io.apis.ai.engine

import kotlinx.serialization.Serializable

@Serializable
data class QuestionOption(
    val label: String,
    val description: String = "",
    val isRecommended: Boolean = false
)
