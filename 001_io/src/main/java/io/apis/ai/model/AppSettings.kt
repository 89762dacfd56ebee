/*
 * Holds the app's settings as one immutable, serializable value whose fields all have defaults, so
 * an instance needs no arguments and changes are made by copying.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding input that lacks a field fills it from the
 * default here instead of failing, so input without a newly added field still decodes.
 */
@Serializable
data class AppSettings(
    val providers: List<ProviderConfig> = emptyList(),
    val activeProviderId: String = "ollama",
    val favoriteModels: List<String> = emptyList(),
    val allowedFolders: List<String> = emptyList(),
    val mcpServers: List<McpServerConfig> = emptyList(),
    val internalSystemPromptVersion: Int = 3,
    val userSystemPrompt: String = "",
    val temperature: Double = 0.7,
    val maxTurns: Int = 25,
    val compressionThreshold: Double = 0.75,
    val keepMessagesOnCompression: Int = 8,
    val maxTokens: Int = 4096,
    val allowAIDeleteFiles: Boolean = false,
    val themeId: ThemeId = ThemeId.SUNSET,
    val themeMode: ThemeMode = ThemeMode.DARK,
    val fontScale: Float = 1.0f,
    val chatTitleMode: ChatTitleMode = ChatTitleMode.AI_GENERATED,
    val language: String = "en"
)
