/*
 * Sends chat requests to the Anthropic Messages endpoint as a streamed POST and passes each
 * server-sent event to the caller's callback through AnthropicSseSessionCollector. streamChat
 * first moves the leading system messages into the top-level system field. buildAnthropicMessages
 * then turns the remaining protocol messages into role and content-block pairs, dropping tool
 * calls and tool results that have no partner and merging consecutive blocks of the same role. The
 * request body carries either a thinking budget or a temperature, depending on params.thinking. A
 * failed connection with no HTTP response becomes ApiHttpException with status 0.
 */
package io.apis.ai.llm

import io.apis.ai.model.ChatEvent
import io.apis.ai.model.ProviderConfig
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.sse.SSE
import io.ktor.client.plugins.sse.SSEClientException
import io.ktor.client.plugins.sse.sse
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Anthropic `/messages` – Messages API mit SSE-Streaming.
 *
 * Unterschiede zu OpenAI:
 * - System-Prompt ist Top-Level (`system`), nicht Message.
 * - Tool-Result als `user`-Message mit `tool_result`-Block (statt `role: tool`).
 */
class AnthropicProvider(override val config: ProviderConfig) : LLMProvider {

    /**
     * One client per provider instance, shared by every streamChat call. Request and socket
     * timeouts are unlimited so that a long-running stream is not cut off, while the connection
     * attempt still gives up after 30 seconds.
     */
    private val client = HttpClient(CIO) {
        install(SSE)
        install(HttpTimeout) {
            requestTimeoutMillis = Long.MAX_VALUE
            connectTimeoutMillis = 30_000
            socketTimeoutMillis = Long.MAX_VALUE
        }
    }

    /**
     * Returns a fixed list without contacting the server, so it can differ from what the endpoint
     * actually accepts.
     */
    override suspend fun listModels(): List<String> = listOf(
        "claude-sonnet-4-5",
        "claude-opus-4-5",
        "claude-3-5-haiku-latest",
        "claude-sonnet-4-5-20250929",
    )

    /**
     * Exact string match on the configured model, so any alias or dated name not listed here
     * reports false.
     */
    override fun supportsThinking(): Boolean = when (config.model) {
        "claude-opus-4-5",
        "claude-sonnet-4-5",
        "claude-sonnet-4-5-20250929",
        -> true
        else -> false
    }

    override suspend fun streamChat(
        messages: List<ProtocolMessage>,
        tools: List<ToolDefinition>,
        params: GenerationParams,
        onEvent: suspend (ChatEvent) -> Unit,
    ) {
        // Anthropic kennt nur einen Top-Level-System-Prompt. Mehrere
        // System-Nachrichten am Anfang werden zusammengeführt; mitten im
        // Verlauf auftauchende System-Nachrichten werden NICHT verworfen,
        // sondern als <system-reminder>-Block in den Konversationsverlauf
        // eingereiht.
        val (leadingSystem, rest) = splitLeadingSystem(messages)
        val systemText = leadingSystem.joinToString("\n") { it.content }.trim()
        val apiMessages = buildAnthropicMessages(rest)
        val body = buildJsonObject {
            put("model", config.model)
            put("max_tokens", params.maxTokens)
            put("stream", true)
            if (params.thinking) {
                put("thinking", buildJsonObject {
                    put("type", "enabled")
                    // The thinking budget is half of maxTokens, clamped to 1024..32000. For
                    // example, 4096 gives 2048, 1000 gives 500 which is raised to 1024, and 100000
                    // gives 50000 which is capped at 32000.
                    put("budget_tokens", (params.maxTokens * 0.5).toInt().coerceIn(1024, 32_000))
                })
            } else {
                // Temperature is only sent when thinking is off.
                put("temperature", params.temperature)
            }
            if (systemText.isNotBlank()) put("system", systemText)
            put("messages", apiMessages)
            if (tools.isNotEmpty()) {
                put("tools", buildJsonArray {
                    tools.forEach { t ->
                        add(buildJsonObject {
                            put("name", t.name)
                            put("description", t.description)
                            put("input_schema", t.inputSchema)
                        })
                    }
                })
            }
        }

        try {
            client.sse({
                // Trimming the trailing slash keeps a base URL such as ".../v1/" from producing a
                // double slash before "messages".
                url(config.baseUrl.trimEnd('/') + "/messages")
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("x-api-key", config.apiKey)
                header("anthropic-version", "2023-06-01")
                header("Accept", "application/json, text/event-stream")
                setBody(body.toString())
            }, block = AnthropicSseSessionCollector(onEvent))
        } catch (e: SSEClientException) {
            // Without a response there is no status to report, so 0 stands for a transport
            // failure. With a response, the HTTP status is handled by throwIfHttpError.
            val resp = e.response
            if (resp == null) throw ApiHttpException(0, "Verbindungsfehler beim Provider: ${e.message ?: "keine Antwort"}")
            resp.throwIfHttpError()
        }
    }

    /**
     * Konvertiert Protokoll-Messages in das Anthropic-Format.
     * - `System` mitten im Verlauf wird als `user`-Textblock mit System-Reminder eingereiht.
     * - `Assistant` mit toolCalls: kommt als `content` mit `text` + `tool_use`-Blöcke.
     * - `Tool`-Result: `user`-Message mit `tool_result`-Block.
     *
     * Aufeinanderfolgende Blöcke gleicher Rolle werden zu einer Message zusammengelegt.
     */
    internal fun buildAnthropicMessages(messages: List<ProtocolMessage>): JsonArray {
        // IDs aller tool_use-Aufrufe und aller zurückgelieferten Tool-Results;
        // nur zueinander passende Paare werden übertragen.
        val emittedToolCallIds = messages.filterIsInstance<ProtocolMessage.Assistant>()
            .flatMap { it.toolCalls }.map { it.id }.toSet()
        // Together with emittedToolCallIds, this drives the two-way filter: a tool_use is kept
        // only if its result exists, and a result is kept only if its call exists.
        val emittedToolResultIds = messages.filterIsInstance<ProtocolMessage.Tool>()
            .map { it.toolCallId }.toSet()

        // Rolle -> Blöcke; gleiche Rollen in Folge werden beim Anhängen zusammengelegt.
        val merged = mutableListOf<Pair<String, MutableList<JsonObject>>>()

        // Merges a block into the previous entry when the role matches. For example, a User
        // message followed by a Tool result yields one "user" message with a text block and a
        // tool_result block.
        fun append(role: String, block: JsonObject) {
            val last = merged.lastOrNull()
            if (last != null && last.first == role) {
                last.second.add(block)
            } else {
                merged.add(role to mutableListOf(block))
            }
        }

        for (m in messages) {
            when (m) {
                is ProtocolMessage.System -> append("user", buildJsonObject {
                    put("type", "text")
                    put("text", wrapSystemReminder(m.content))
                })
                is ProtocolMessage.User -> append("user", buildJsonObject {
                    put("type", "text")
                    put("text", m.content)
                })
                is ProtocolMessage.Assistant -> {
                    val blocks = mutableListOf<JsonObject>()
                    if (m.content.isNotBlank()) {
                        blocks.add(buildJsonObject {
                            put("type", "text")
                            put("text", m.content)
                        })
                    }
                    // Filter: nur tool_use-Blöcke, deren Result zurückgeschickt wird.
                    m.toolCalls.filter { it.id in emittedToolResultIds }.forEach { tc ->
                        blocks.add(buildJsonObject {
                            put("type", "tool_use")
                            put("id", tc.id)
                            put("name", tc.name)
                            // Arguments that are not valid JSON are sent as an empty object
                            // instead of failing the request.
                            put("input", parseJsonElement(tc.argumentsJson))
                        })
                    }
                    // An assistant message with blank text and no matched tool calls contributes
                    // nothing to the output.
                    if (blocks.isNotEmpty()) blocks.forEach { append("assistant", it) }
                }
                is ProtocolMessage.Tool -> {
                    // Nur Tool-Results, deren ID in einem Assistant-Tool-Call
                    // vorkommt; Orphans werden übersprungen.
                    if (m.toolCallId in emittedToolCallIds) {
                        append("user", buildJsonObject {
                            put("type", "tool_result")
                            put("tool_use_id", m.toolCallId)
                            // is_error is only written when true; otherwise the field is left out.
                            if (m.isError) put("is_error", true)
                            put("content", formatToolResultForModel(m.name, m.content, m.isError))
                        })
                    }
                }
            }
        }

        // Each merged entry becomes one message object whose content is the array of its collected
        // blocks, in their original order.
        return buildJsonArray {
            merged.forEach { (role, blocks) ->
                add(buildJsonObject {
                    put("role", role)
                    put("content", buildJsonArray { blocks.forEach { add(it) } })
                })
            }
        }
    }

    /**
     * Any parse exception falls back to an empty JSON object.
     */
    private fun parseJsonElement(s: String): JsonElement = try {
        Json.parseToJsonElement(s)
    } catch (_: Exception) {
        buildJsonObject { /* leeres Arguments-Objekt */ }
    }
}
