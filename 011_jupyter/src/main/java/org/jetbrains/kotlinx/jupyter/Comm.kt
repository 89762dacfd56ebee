/*
 * Serializable record holding a comm's target name, written as JSON "target_name".
 */
package org.jetbrains.kotlinx.jupyter

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class Comm(
    @SerialName("target_name")
    val targetName: String
)
