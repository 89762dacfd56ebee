package io.apis.ai.engine

import kotlinx.serialization.Serializable

/**
 * A question to ask the user, with its options and a flag for whether
 * more than one option may be chosen.
 */
@Serializable
data class Question(
    val id: String,
    val question: String,
    val header: String,
    val options: List<QuestionOption>,
    val multiple: Boolean = false,
)
