/*
 * Serializable is-complete reply that carries a status string and an indent, which defaults to
 * null when the input lacks it.
 */
package org.jetbrains.kotlinx.jupyter.messaging

import kotlinx.serialization.Serializable

@Serializable
class IsCompleteReply(
    val status: String,

    val indent: String? = null
) : MessageContent()
