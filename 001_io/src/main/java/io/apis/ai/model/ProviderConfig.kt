/*
 * Holds one AI provider's serializable settings and derives whether it runs locally, whether it is
 * a llama server, and whether it needs an API key. Local detection checks the id first, then the
 * base URL's host, and requiresApiKey negates that result.
 */
package io.apis.ai.model

import java.net.URI
import kotlinx.serialization.Serializable

@Serializable
data class ProviderConfig(
    val id: String,
    val name: String,
    val kind: ProviderKind,
    val baseUrl: String,
    val apiKey: String = "",
    val model: String = "",
    val manualModels: List<String> = emptyList(),
    val manualFolders: List<String> = emptyList(),
    val contextWindow: Int = 65536,
    val thinkingEnabled: Boolean = false,
    val maxTokensField: MaxTokensField = MaxTokensField.AUTO
) {
    val isLocalProvider: Boolean
        get() {
            val normalizedId = id.lowercase()
            // The ids "ollama" and "llama", in any case, count as local without the URL being
            // checked.
            if (normalizedId != "ollama" && normalizedId != "llama") {
                val rawBase = baseUrl.trim()
                if (rawBase.isEmpty()) return false
                return try {
                    // A base URL without a parsable host returns false; for example
                    // "localhost:8080" with no scheme parses with a null host.
                    val host = URI(rawBase).host?.lowercase() ?: return false
                    if (host !in setOf("localhost", "localhost.localdomain", "0.0.0.0", "::1", "[::1]") && 
                        !host.endsWith(".local") && 
                        !host.startsWith("127.") && 
                        !host.startsWith("::1")) {
                        val privateIpv4Regex = Regex("^(10|192\\.168|172\\.(1[6-9]|2[0-9]|3[0-1]))\\..+")
                        if (!privateIpv4Regex.matches(host) && !isPrivateIPv4Host(host)) {
                            false
                        } else {
                            true
                        }
                    } else {
                        true
                    }
                } catch (e: Exception) {
                    // URLs that throw while parsing, such as ones containing spaces, count as
                    // non-local.
                    false
                }
            }
            return true
        }

    val isLlamaProvider: Boolean
        get() {
            val normalizedId = id.lowercase()
            val normalizedName = name.lowercase()
            val normalizedBase = baseUrl.lowercase()
            // The word boundary lets a name like "my llama" match but not "ollama". The port
            // checks are substring matches on the lowercased URL.
            return normalizedId == "llama" || 
                   Regex("\\bllama").containsMatchIn(normalizedName) || 
                   normalizedBase.contains("localhost:8080") || 
                   normalizedBase.contains("127.0.0.1:8080") || 
                   normalizedBase.contains("0.0.0.0:8080")
        }

    fun requiresApiKey(): Boolean = !isLocalProvider
}
