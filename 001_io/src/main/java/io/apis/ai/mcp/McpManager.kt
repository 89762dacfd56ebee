/*
 * Connects to configured MCP servers, either by starting a local process and talking over its
 * stdio or through a streamable HTTP transport, and lists each server's tools. Each tool is
 * published under a name prefixed with its server name. connectAll first tears everything down
 * through closeAll, then connects each enabled config, logging failures and moving on. Two maps
 * are shared state: connect fills servers and nameToTool, the listing methods read servers, and
 * callTool resolves an exposed name through nameToTool to a server and its original tool name.
 * closeAll releases clients, processes and HTTP clients and empties both maps.
 */
package io.apis.ai.mcp

import io.apis.ai.llm.ToolDefinition
import io.apis.ai.model.McpServerConfig
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.sse.SSE
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.ClientOptions
import io.modelcontextprotocol.kotlin.sdk.client.StdioClientTransport
import io.modelcontextprotocol.kotlin.sdk.client.StreamableHttpClientTransport
import io.modelcontextprotocol.kotlin.sdk.client.mcpClient
import io.modelcontextprotocol.kotlin.sdk.types.ContentBlock
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.modelcontextprotocol.kotlin.sdk.types.ToolSchema
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.slf4j.LoggerFactory
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class McpManager {

    /**
     * Per-server record as connect builds it: stdio configs get a process and no httpClient,
     * remote configs get an httpClient and no process; tools is keyed by exposed name.
     */
    data class McpServerState(
        val config: McpServerConfig,
        val client: Client,
        val process: Process?,
        val httpClient: HttpClient?,
        val tools: Map<String, ToolDefinition>,
    )

    /**
     * Keyed by config.id; insertion order is kept, so overviews and tool lists follow the order in
     * which servers were connected.
     */
    private val servers: MutableMap<String, McpServerState> = LinkedHashMap()
    /**
     * Maps an exposed name to (config id, original tool name), e.g. server "files" with tool
     * "read" gives "files__read" to (id, "read"); if two servers produce the same exposed name,
     * the later entry wins.
     */
    private val nameToTool: MutableMap<String, Pair<String, String>> = HashMap()

    /**
     * Returns the backing map itself under a read-only type, so callers see later changes.
     */
    val connectedServers: Map<String, McpServerState> get() = servers

    /**
     * Clearing first means a repeated call starts from empty maps; because each failure is caught
     * per config, the connected set may be a subset of the enabled configs.
     */
    suspend fun connectAll(configs: List<McpServerConfig>) {
        closeAll()
        val enabled = configs.filter { it.enabled }
        log.info("Verbinde ${enabled.size} MCP-Server: ${enabled.map { it.name }}")
        for (config in enabled) {
            try {
                connect(config)
            } catch (e: Exception) {
                log.error("MCP-Server '${config.name}' konnte nicht verbunden werden", e)
            }
        }
        log.info("MCP-Verbindungen abgeschlossen. Verbunden: ${servers.size} Server, ${allTools().size} Tools insgesamt")
    }

    private suspend fun connect(config: McpServerConfig) {
        // Used only for the log line.
        val target = if (config.isRemote) config.url else "${config.command} ${config.args.joinToString(" ")}"
        log.info("Starte Verbindung zu MCP-Server '${config.name}': $target")

        val process: Process?
        val httpClient: HttpClient?
        val client: Client

        if (config.isRemote) {
            process = null
            // The SSE plugin is installed on a CIO client, which the transport then uses.
            httpClient = HttpClient(CIO) { install(SSE) }
            // The block runs on each request builder and adds the configured headers.
            val transport = StreamableHttpClientTransport(httpClient, config.url) {
                remoteHeaders(this, config)
            }
            log.info("Führe HTTP-Handshake für '${config.name}' durch (Timeout 5 Minuten)")
            // mcpClient connects and performs the handshake before returning, so a failure throws
            // out of connect, after the HTTP client is closed.
            client = try {
                mcpClient(
                    Implementation(name = "apis-ai", version = "0.1.0"),
                    ClientOptions().apply { timeout = 5.toDuration(DurationUnit.MINUTES) },
                    transport,
                )
            } catch (e: Exception) {
                httpClient.close()
                throw e
            }
            log.info("HTTP-Handshake für '${config.name}' erfolgreich")
        } else {
            // The command and its args are passed as a list without a shell; config.env is merged
            // over the inherited environment.
            val pb = ProcessBuilder(listOf(config.command) + config.args)
            pb.environment().putAll(config.env)
            // Keeps stderr apart from stdout, which carries the protocol messages.
            pb.redirectErrorStream(false)
            process = pb.start()
            httpClient = null
            log.info("STDIO-Prozess für '${config.name}' gestartet (PID: ${process.pid()})")
            // MCP-Server liest/schreibt über stdio, Log-Ausgaben (stderr) getrennt lesen
            startStderrReader(process, config.name)
            val transport = StdioClientTransport(
                process.inputStream.asSource().buffered(),
                process.outputStream.asSink().buffered(),
                process.errorStream.asSource().buffered(),
            )
            log.info("Führe STDIO-Handshake für '${config.name}' durch (Timeout 5 Minuten)")
            // A failed handshake ends the started process before the error leaves connect.
            client = try {
                mcpClient(
                    Implementation(name = "apis-ai", version = "0.1.0"),
                    ClientOptions().apply { timeout = 5.toDuration(DurationUnit.MINUTES) },
                    transport,
                )
            } catch (e: Exception) {
                process.destroy()
                throw e
            }
            log.info("STDIO-Handshake für '${config.name}' erfolgreich")
        }

        log.info("Lade Tool-Liste von '${config.name}'...")
        // Keeps tools in the order the server reports them.
        val tools: MutableMap<String, ToolDefinition> = LinkedHashMap()
        // A failed listing is only logged; the server is still registered with an empty tool map
        // and shows "(keine Tools)" in the overview.
        try {
            val result = client.listTools()
            log.info("Server '${config.name}' meldet ${result.tools.size} Tool(s)")
            for (tool in result.tools) {
                // The double underscore joins server name and tool name, so the same tool name on
                // different servers gives distinct exposed names.
                val exposedName = "${config.name}__${tool.name}"
                tools[exposedName] = ToolDefinition(
                    name = exposedName,
                    description = tool.description ?: "",
                    inputSchema = tool.inputSchema.toJsonSchema(),
                )
                nameToTool[exposedName] = config.id to tool.name
                log.debug("Tool registriert: $exposedName")
            }
            if (tools.isEmpty()) {
                log.warn("Server '${config.name}' hat keine Tools gemeldet")
            } else {
                log.info("Tools von '${config.name}': ${tools.keys.joinToString(", ")}")
            }
        } catch (e: Exception) {
            log.error("Tool-Liste von '${config.name}' konnte nicht geladen werden", e)
        }

        // Registration happens only after a successful handshake, so a server whose handshake
        // failed never appears in servers.
        servers[config.id] = McpServerState(config, client, process, httpClient, tools)
        log.info("MCP-Server '${config.name}' als verbunden registriert (${tools.size} Tools)")
    }

    /**
     * Copies each stderr line to the log as a warning until end of stream; daemon status keeps the
     * thread from holding the JVM open, and any read error just ends the thread.
     */
    private fun startStderrReader(proc: Process, serverName: String) {
        Thread({
            try {
                BufferedReader(InputStreamReader(proc.errorStream)).use { reader ->
                    while (true) {
                        val line = reader.readLine() ?: break
                        log.warn("[$serverName stderr] $line")
                    }
                }
            } catch (_: Exception) {}
        }, "mcp-stderr-$serverName").apply {
            isDaemon = true
            start()
        }
    }

    private fun remoteHeaders(builder: HttpRequestBuilder, config: McpServerConfig) {
        builder.headers {
            config.headers.forEach { (k, v) -> append(k, v) }
        }
    }

    /**
     * Filters on enabled again, although connectAll connects only enabled configs; every call also
     * logs at info level.
     */
    fun allTools(): List<ToolDefinition> {
        val tools = servers.values
            .filter { it.config.enabled }
            .flatMap { it.tools.values }
        log.info("allTools(): ${tools.size} Tools von ${servers.size} MCP-Servern")
        return tools
    }

    /**
     * Null means no restriction and falls back to allTools; an empty list yields no tools.
     */
    fun toolsForServerIds(serverIds: List<String>?): List<ToolDefinition> {
        if (serverIds == null) return allTools()
        val tools = servers.values
            .filter { it.config.enabled && serverIds.contains(it.config.id) }
            .flatMap { it.tools.values }
        log.info("toolsForServerIds($serverIds): ${tools.size} Tools")
        return tools
    }

    /**
     * Null when the name was never registered or closeAll has cleared it.
     */
    fun serverIdOfTool(exposedName: String): String? = nameToTool[exposedName]?.first

    /**
     * Builds readable text: one block per server with its target and tools, followed by the fixed
     * list of local tool names, which also appears when no server is connected.
     */
    fun listServersOverview(): String {
        if (servers.isEmpty()) {
            return "Es sind keine MCP-Server verbunden. Verfügbare lokale Tools: ${localToolNames()}."
        }
        val sb = StringBuilder("Verbundene MCP-Server:\n")
        for (state in servers.values) {
            val target = if (state.config.isRemote) "URL: ${state.config.url}" else "Kommando: ${state.config.command} ${state.config.args.joinToString(" ")}"
            sb.append("  - ${state.config.name} ($target)\n")
            if (state.tools.isEmpty()) {
                sb.append("      (keine Tools)\n")
                continue
            }
            sb.append("    Tools:\n")
            for (tool in state.tools.values) {
                sb.append("      - ${tool.name}: ${tool.description}\n")
            }
        }
        sb.append("\nZusätzlich verfügbare lokale Tools: ${localToolNames()}.")
        return sb.toString()
    }

    private fun localToolNames(): String =
        "local_list_allowed_folders, local_list_dir, local_read_file, local_write_file, local_tree"

    /**
     * Returns (text, isError). The checks run in order: unknown name, then server missing, then
     * server disabled. Each returns an error pair instead of throwing, as does a failing client
     * call.
     */
    suspend fun callTool(exposedName: String, argumentsJson: String): Pair<String, Boolean> {
        log.info("callTool: $exposedName args=${argumentsJson.take(300)}")
        val (serverId, originalName) = nameToTool[exposedName]
            ?: run {
                log.error("Unbekanntes MCP-Tool aufgerufen: '$exposedName' (bekannte Tools: ${nameToTool.keys.sorted()})")
                return "Unbekanntes MCP-Tool: $exposedName" to true
            }
        val server = servers[serverId] ?: return "MCP-Server nicht verbunden: $serverId" to true
        if (!server.config.enabled) {
            log.warn("MCP-Server '${server.config.name}' ist deaktiviert")
            return "MCP-Server '${server.config.name}' ist deaktiviert." to true
        }

        @Suppress("UNCHECKED_CAST")
        val args: Map<String, Any?> = try {
            // Input that is not a JSON object, such as "[1]" or broken text, makes parsing or
            // jsonObject throw and yields an empty map; {"path":"a","n":3} becomes path="a" and
            // n=3L.
            Json.parseToJsonElement(argumentsJson).jsonObject.toMapValue() as? Map<String, Any?> ?: emptyMap()
        } catch (e: Exception) {
            log.warn("Konnte Argumente für '$exposedName' nicht als JSON-Object parsen, verwende leere Map")
            emptyMap()
        }

        return try {
            val result = server.client.callTool(originalName, args)
            log.info("callTool $exposedName erfolgreich (isError=${result.isError == true})")
            // A null isError counts as false.
            formatContent(result.content) to (result.isError == true)
        } catch (e: Exception) {
            log.error("Tool-Aufruf '$exposedName' fehlgeschlagen", e)
            "Tool-Aufruf fehlgeschlagen: ${e.message}" to true
        }
    }

    /**
     * Each release step has its own try, so one failure does not skip the rest; the client is
     * closed before the process is destroyed or the HTTP client is closed.
     */
    suspend fun closeAll() {
        for (server in servers.values) {
            try { server.client.close() } catch (_: Exception) {}
            try { server.process?.destroy() } catch (_: Exception) {}
            try { server.httpClient?.close() } catch (_: Exception) {}
        }
        servers.clear()
        nameToTool.clear()
    }

    /**
     * Each block adds one line: text blocks add their text and other blocks their toString. The
     * outer trim drops the final newline, and an empty list yields "".
     */
    private fun formatContent(blocks: List<ContentBlock>): String {
        val sb = StringBuilder()
        for (block in blocks) {
            when (block) {
                is TextContent -> sb.append(block.text)
                else -> sb.append(block.toString())
            }
            sb.append('\n')
        }
        return sb.toString().trim()
    }
}

/**
 * A top-level logger shared by McpManager and this file's helpers.
 */
internal val log = LoggerFactory.getLogger("Apis.McpManager")

// Converts a JSON element into plain values: strings, booleans, numbers, maps and lists.
internal fun JsonElement.toMapValue(): Any? = when (this) {
    is JsonPrimitive -> when {
        // Quoted strings stay strings even when they look numeric: "42" in quotes stays the text
        // 42.
        isString -> content
        this.contentOrNull == "true" -> true
        this.contentOrNull == "false" -> false
        // Long is tried before Double, so 42 becomes 42L, while 4.5 and 1e3 fail toLong and become
        // 4.5 and 1000.0.
        this.contentOrNull?.toLongOrNull() != null -> this.contentOrNull!!.toLong()
        this.contentOrNull?.toDoubleOrNull() != null -> this.contentOrNull!!.toDouble()
        else -> this.contentOrNull
    }
    is JsonObject -> this.mapValues { it.value.toMapValue() }
    is JsonArray -> this.map { it.toMapValue() }
    JsonNull -> null
}

/**
 * Fills in defaults: a missing type becomes "object" and missing properties become an empty
 * object. "required" is always written, as an empty array when absent, and $defs is added only
 * when present.
 */
internal fun ToolSchema.toJsonSchema(): JsonObject = buildJsonObject {
    put("type", this@toJsonSchema.type ?: "object")
    put("properties", this@toJsonSchema.properties ?: JsonObject(emptyMap()))
    putJsonArray("required") {
        this@toJsonSchema.required?.forEach { add(JsonPrimitive(it)) }
    }
    // The dollar sign is escaped so that Kotlin does not read it as a string template.
    this@toJsonSchema.defs?.let { put("\$defs", it) }
}
