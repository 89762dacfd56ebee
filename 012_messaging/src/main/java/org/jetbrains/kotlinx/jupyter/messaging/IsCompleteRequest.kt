/*
 * Serializable is-complete request whose single required field is the code string.
 */
package org.jetbrains.kotlinx.jupyter.messaging

import kotlinx.serialization.Serializable

@Serializable
class IsCompleteRequest(
    val code: String
) : MessageContent()
