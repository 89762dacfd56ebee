package org.jetbrains.kotlinx.jupyter

import kotlinx.serialization.Serializable

/** Comm info reply */
@Serializable
class CommInfoReply(
    val comms: Map<String, Comm>
) : MessageContent()
