/*
 * Represents a closed set of chat artifacts sharing an id and label: code with an optional
 * language, SVG content, or a base64-encoded PNG image.
 */
package io.apis.ai.model

/**
 * Being sealed, a when expression over an artifact can cover every subtype without an else branch.
 */
sealed class ChatArtifact {
    abstract val id: String
    abstract val label: String

    data class Code(
        override val id: String,
        override val label: String,
        val language: String?,
        val content: String,
    ) : ChatArtifact()

    data class Svg(
        override val id: String,
        override val label: String,
        val content: String,
    ) : ChatArtifact()

    data class Image(
        override val id: String,
        override val label: String,
        val pngBase64: String,
    ) : ChatArtifact()
}
