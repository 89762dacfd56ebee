package io.apis.ai.model

// ---- Live-Darstellung tool-calls während einer Generierung ----

data class LiveMessage(
    val content: String = "",
    val thinking: String = "",
    val toolCalls: MutableList<StoredToolCall> = mutableListOf()
)
