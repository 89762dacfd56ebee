/*
 * Message content holding a comm_id and an optional JSON data object, which defaults to null when
 * absent.
 */
package org.jetbrains.kotlinx.jupyter

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
class CommClose(
    @SerialName("comm_id")
    val commId: String,
    val data: JsonObject? = null
) : MessageContent()
