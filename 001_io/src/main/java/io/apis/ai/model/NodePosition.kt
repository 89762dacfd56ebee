/*
 * Serializable two-float coordinate pair; both x and y default to 0.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

@Serializable
data class NodePosition(val x: Float = 0f, val y: Float = 0f)
