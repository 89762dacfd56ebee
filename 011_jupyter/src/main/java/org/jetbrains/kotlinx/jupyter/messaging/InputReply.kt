/*
 * Serializable reply message content that carries a single required string value.
 */
package org.jetbrains.kotlinx.jupyter.messaging

import kotlinx.serialization.Serializable

@Serializable
class InputReply(
    val value: String
) : MessageContent()
