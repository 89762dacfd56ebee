/*
 * Serializable tag that marks a message as normal or as a compression entry.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

@Serializable
enum class MessageKind {
    NORMAL,
    COMPRESSION
}
