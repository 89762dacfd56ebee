package io.apis.ai.model

import kotlinx.serialization.Serializable

/** The kind of conversation. */
@Serializable
enum class ConversationType { CHAT, WORKFLOW }
