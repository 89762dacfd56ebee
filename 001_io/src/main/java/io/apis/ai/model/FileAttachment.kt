/*
 * Serializable attachment reference by path and name; isFolder defaults to false.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

@Serializable
data class FileAttachment(
    val path: String,
    val name: String,
    val isFolder: Boolean = false
)
