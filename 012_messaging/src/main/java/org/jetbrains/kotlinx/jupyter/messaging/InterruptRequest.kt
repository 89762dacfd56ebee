/*
 * Serializable interrupt-request content that declares no fields beyond MessageContent.
 */
package org.jetbrains.kotlinx.jupyter.messaging

import kotlinx.serialization.Serializable

@Serializable
class InterruptRequest : MessageContent()
