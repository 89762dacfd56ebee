package io.apis.ai.model

/**
 * Only result and isError can change; result stays null until set.
 */
data class LiveToolCall(
    val id: String,
    val name: String,
    val argumentsJson: String = "",
    var result: String? = null,
    var isError: Boolean = false
)
