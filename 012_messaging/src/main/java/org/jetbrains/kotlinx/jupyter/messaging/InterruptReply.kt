/*
 * Serializable interrupt-reply content that adds no fields beyond OkReplyContent.
 */
package org.jetbrains.kotlinx.jupyter.messaging

import kotlinx.serialization.Serializable

@Serializable
class InterruptReply : OkReplyContent()
