/*
 * Sends chat requests to servers that accept OpenAI-style JSON, streams the answer back as
 * ChatEvent callbacks, and answers model-listing and tool-support queries for the same endpoint.
 * streamChat builds the request body from ProtocolMessage and ToolDefinition values and opens a
 * server-sent-event stream. It passes that stream to a collector built with this provider and some
 * per-stream state, while handleSseChunk turns one data chunk into events. A 400 or 422 that
 * blames the token-limit field makes the loop retry with another field name, and the working name
 * is remembered per model. A 503 saying the model is still loading is retried with growing waits.
 * For llama providers, listing and streaming first make sure a local server answers, starting a
 * binary found on PATH if needed, and model names come from configured folders and files before
 * any HTTP listing.
 */
package io.apis.ai.llm

import io.apis.ai.model.ChatEvent
import io.apis.ai.model.MaxTokensField
import io.apis.ai.model.ProviderConfig
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.sse.SSE
import io.ktor.client.plugins.sse.SSEClientException
import io.ktor.client.plugins.sse.sse
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.slf4j.LoggerFactory
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

/**
 * Provider for endpoints that speak the OpenAI Chat Completions dialect.
 * Differences between targets (base URL, API key, token-limit field and
 * model listing) come from [ProviderConfig].
 */
class OpenAICompatibleProvider(override val config: ProviderConfig) : LLMProvider {

    private val log = LoggerFactory.getLogger("Apis.OpenAIProvider")

    /**
     * Lernt pro Modell, welches Token-Limit-Feld (max_tokens vs.
     * max_completion_tokens) der Provider annimmt — siehe [ProviderConfig].
     */
    private val tokenFieldCache = ConcurrentHashMap<String, MaxTokensField>()

    /**
     * One client per provider instance, shared by model listing, health checks and streaming; the
     * SSE plugin is what makes client.sse in streamChat available.
     */
    private val client = HttpClient(CIO) {
        install(SSE)
        install(HttpTimeout) {
            // Generation can run for minutes on large prompts/thinking models;
            // only connecting is time-limited.
            requestTimeoutMillis = Long.MAX_VALUE
            connectTimeoutMillis = 30_000
            socketTimeoutMillis = Long.MAX_VALUE
        }
    }

    /**
     * Caches the first model reported by listModels when config.model is blank; an empty listing
     * is not cached, so the lookup is repeated on the next call.
     */
    private var resolvedModel: String? = null

    /**
     * A blank or whitespace-only API key yields null, and every request here then goes out without
     * an Authorization header.
     */
    private val bearerHeader: String?
        get() = config.apiKey.takeIf { it.isNotBlank() }?.let { "Bearer $it" }

    /** The configured model, or the first model the provider reports. */
    private suspend fun resolveModel(): String {
        // A non-blank configured model always wins and never triggers a listing.
        if (config.model.isNotBlank()) return config.model
        resolvedModel?.let { return it }
        // Listing failures count as an empty list, so streaming still proceeds with config.model
        // (blank in that case) instead of throwing here.
        val models = try {
            listModels()
        } catch (e: Exception) {
            emptyList()
        }
        val first = models.firstOrNull()
        if (first != null) resolvedModel = first
        return first ?: config.model
    }

    /**
     * Directories are the outer loop and names the inner, so the first directory holding either
     * name wins; within one directory "llama" is preferred over "llama-server". The home-directory
     * bin folder is searched last, after every PATH entry.
     */
    private fun findExecutable(vararg names: String): String? {
        val pathDirs = System.getenv("PATH")?.split(":").orEmpty()
        val extraDirs = listOf(System.getProperty("user.home") + "/.local/bin")
        val searchDirs = (pathDirs + extraDirs).distinct()
        for (dir in searchDirs) {
            for (name in names) {
                val path = File(dir, name)
                if (path.exists() && path.canExecute()) {
                    return path.absolutePath
                }
            }
        }
        return null
    }

    private val isLlamaProvider: Boolean
        get() = config.isLlamaProvider

    /**
     * Picks the file handed to the server with -m/--model: every .gguf under configured folders,
     * plus configured .gguf files, in the order the entries are listed.
     */
    private fun resolveLlamaModelFilePath(): String? {
        val candidates = mutableListOf<String>()
        for (entry in config.manualFolders + config.manualModels) {
            val trimmed = entry.trim()
            if (trimmed.isBlank()) continue
            val file = File(trimmed)
            when {
                file.isDirectory -> {
                    candidates += file.walkTopDown()
                        .filter { it.isFile && it.extension.equals("gguf", ignoreCase = true) }
                        .map { it.absolutePath }
                        .toList()
                }
                file.isFile && file.extension.equals("gguf", ignoreCase = true) -> {
                    candidates += file.absolutePath
                }
                // A string ending in .gguf is kept even when no such file exists, unlike
                // resolveLlamaManualModels, which drops such paths.
                trimmed.endsWith(".gguf", ignoreCase = true) -> {
                    candidates += trimmed
                }
            }
        }
        // An existing .gguf file named by config.model takes precedence over all collected
        // candidates, even though it is checked after them.
        if (config.model.isNotBlank()) {
            val modelFile = File(config.model)
            if (modelFile.isFile && modelFile.extension.equals("gguf", ignoreCase = true)) {
                return modelFile.absolutePath
            }
        }
        return candidates.distinct().firstOrNull()
    }

    /**
     * Returns as soon as the listing URL answers; only otherwise does it try to launch a server,
     * and every failure is logged or swallowed rather than thrown.
     */
    private suspend fun ensureLocalLlamaServer() {
        if (!isLlamaProvider) return

        val baseUrl = config.baseUrl.trimEnd('/').removeSuffix("/v1")
        val healthUrl = "$baseUrl/v1/models"
        try {
            client.get(healthUrl) {
                bearerHeader?.let { header(HttpHeaders.Authorization, it) }
            }
            return
        } catch (e: Exception) {
            // Server not reachable; try to start it below.
        }

        val host = baseUrl.substringAfter("//").substringBefore(":").ifBlank { "127.0.0.1" }
        val port = baseUrl.substringAfterLast(":").takeIf { it.toIntOrNull() != null } ?: "8081"
        // When no .gguf file is found, a non-blank config.model is passed as the model argument;
        // otherwise none is passed and the log shows "<auto>".
        val modelPath = resolveLlamaModelFilePath()
            ?: config.model.takeIf { it.isNotBlank() }

        val binary = findExecutable("llama", "llama-server")
        if (binary == null) {
            log.warn("Llama-Binary nicht gefunden; keine automatische Server-Startung möglich")
            return
        }

        log.info("Starte lokalen Llama-Server: binary={} host={} port={} model={}", binary, host, port, modelPath ?: "<auto>")

        // The two binaries take different arguments: llama-server takes -m, while the other form
        // takes a "serve" subcommand and --model.
        val command = if (binary.endsWith("llama-server")) {
            buildList {
                add(binary)
                if (modelPath != null) {
                    add("-m")
                    add(modelPath)
                }
                add("--host")
                add(host)
                add("--port")
                add(port)
            }
        } else {
            buildList {
                add(binary)
                add("serve")
                if (modelPath != null) {
                    add("--model")
                    add(modelPath)
                }
                add("--host")
                add(host)
                add("--port")
                add(port)
            }
        }

        try {
            // The process outlives this call and is stopped when the program exits. Error output is
            // merged into stdout, which is discarded so a full pipe never blocks the server.
            val process = ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })

            // Wait until the server answers: 21 attempts, 500 ms apart.
            for (i in 0..20) {
                // If none of the attempts answers, the method returns without error, and the
                // caller's own request then meets the server in whatever state it is in.
                delay(500)
                try {
                    client.get(healthUrl) {
                        bearerHeader?.let { header(HttpHeaders.Authorization, it) }
                    }
                    return
                } catch (e: Exception) {
                    // Not up yet; try again.
                }
            }
        } catch (e: Exception) {
            // Covers failures to start the process; the process, once started, is left running.
            log.warn("Llama-Server konnte nicht automatisch gestartet werden: {}", e.message)
        }
    }

    /**
     * Walks the folder breadth-first, visiting each directory's entries sorted by name, and
     * returns file names without the ".gguf" suffix.
     */
    private fun findGgufModelsInFolder(folder: String): List<String> {
        val root = File(folder)
        if (!root.exists() || !root.isDirectory) {
            log.debug("Llama GGUF-Ordner ignoriert: {} (exists={}, isDirectory={})", folder, root.exists(), root.isDirectory)
            return emptyList()
        }
        val out = mutableListOf<String>()
        val queue = ArrayDeque<File>()
        queue += root
        log.debug("Llama GGUF-Suche gestartet für Ordner: {}", folder)
        while (queue.isNotEmpty()) {
            val dir = queue.removeFirst()
            // Directories that cannot be listed give null and are skipped instead of stopping the
            // walk.
            val files = dir.listFiles() ?: continue
            for (file in files.sortedBy { it.name }) {
                when {
                    file.isDirectory -> queue.addLast(file)
                    file.isFile && file.name.lowercase().endsWith(".gguf") -> {
                        val base = file.name.removeSuffix(".gguf")
                        out += base
                        log.debug("Llama GGUF gefunden: {} -> {}", file.absolutePath, base)
                    }
                }
            }
        }
        // The same base name found in two folders appears once in the result.
        val result = out.distinct().sorted()
        log.debug("Llama GGUF-Ergebnis für {}: {}", folder, result)
        return result
    }

    /**
     * Turns configured entries into model names. Example: a folder "/models" holding "a/qwen.gguf"
     * gives "qwen", a bare entry "mistral" is kept as is, and "/missing/x.gguf" (not a file) is
     * dropped because it contains a slash.
     */
    private fun resolveLlamaManualModels(): List<String> {
        val results = mutableListOf<String>()
        log.debug("Llama manuelle Modellauflösung gestartet: folders={}, manualModels={}", config.manualFolders, config.manualModels)
        for (folder in config.manualFolders + config.manualModels) {
            val trimmed = folder.trim()
            if (trimmed.isBlank()) continue
            val file = File(trimmed)
            if (file.isDirectory) {
                val resolved = findGgufModelsInFolder(trimmed)
                log.debug("Llama Ordner '{}' erweitert zu: {}", trimmed, resolved)
                results += resolved
            } else if (file.isFile && file.name.lowercase().endsWith(".gguf")) {
                val base = file.name.removeSuffix(".gguf")
                log.debug("Llama GGUF-Datei direkt erkannt: {} -> {}", trimmed, base)
                results += base
            } else if (!trimmed.contains('/') && !trimmed.contains('\\')) {
                // Looks like a model name instead of a path.
                log.debug("Llama manueller Modellname übernommen: {}", trimmed)
                results += trimmed
            } else {
                // Paths that are neither a directory nor an existing .gguf file are not offered as
                // model names.
                log.debug("Llama Pfadangabe verworfen (kein Modellname): {}", trimmed)
            }
        }
        val final = results.distinct().sorted()
        log.debug("Llama aufgelöste Modelle: {}", final)
        return final
    }

    /**
     * Sources are tried in order, and the first non-empty one wins: llama folders and files, then
     * bare configured names, then HTTP listing URLs.
     */
    override suspend fun listModels(): List<String> {
        if (isLlamaProvider) {
            ensureLocalLlamaServer()
        }
        // The server check above runs even when the names below come only from local files.
        if (isLlamaProvider) {
            val resolved = resolveLlamaManualModels()
            if (resolved.isNotEmpty()) {
                log.debug("Llama listModels() liefert {} Modelle aus Ordnern/manuellen Einträgen", resolved.size)
                return resolved
            }
        }

        // Manual names that all fall out of the filter leave the HTTP listing to answer.
        if (config.manualModels.isNotEmpty()) {
            // Uses the same bare-name rule as the llama branch: entries holding a slash or
            // backslash are dropped, and an empty result falls through to the HTTP listing.
            config.manualModels
                .map { it.trim() }
                .filter { it.isNotBlank() && !it.contains('/') && !it.contains('\\') }
                .distinct()
                .ifEmpty { null }
                ?.let { return it }
        }

        // The configured base URL's /models path is always tried first; the second URL is added
        // only when the base URL contains that host.
        val urls = buildList {
            add(config.baseUrl.trimEnd('/') + "/models")
            if (config.baseUrl.contains("puter.com")) {
                add("https://api.puter.com/puterai/chat/models")
            }
        }

        // A URL that throws or yields no names is skipped, so an error from the first URL still
        // leaves the second one a chance.
        for (url in urls) {
            val models = try {
                fetchModels(url)
            } catch (e: Exception) {
                emptyList()
            }
            if (models.isNotEmpty()) {
                return models
            }
        }
        return emptyList()
    }

    /**
     * Accepts several listing shapes and returns model names in first-seen order without
     * duplicates; a body that is not JSON gives an empty list.
     */
    private suspend fun fetchModels(url: String): List<String> {
        val response = client.get(url) {
            bearerHeader?.let { header(HttpHeaders.Authorization, it) }
        }
        val payload = response.bodyAsText()
        val root = try {
            Json.parseToJsonElement(payload)
        } catch (e: Exception) {
            return emptyList()
        }

        val models = mutableListOf<String>()
        fun collect(element: JsonElement, inModels: Boolean = false) {
            when (element) {
                is JsonObject -> {
                    // Any object's "id" is taken at any depth. Example:
                    // {"data":[{"id":"a"},{"id":"b"}]} yields ["a","b"].
                    element["id"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }?.let(models::add)
                    // Ollama lists models as {"name":"..."}; "name" counts
                    // only inside a "models" array.
                    if (inModels) {
                        element["name"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }?.let(models::add)
                    }
                    // Example: {"models":[{"name":"x"}]} yields ["x"], because objects inside
                    // "models" are read with inModels set.
                    element["models"]?.let { collect(it, inModels = true) }
                    // "data" passes on the current flag, so a bare array of strings such as
                    // ["a","b"] under "data" or at the root is also taken as names.
                    element["data"]?.let { collect(it, inModels) }
                }
                is JsonArray -> element.forEach { collect(it, inModels) }
                is JsonPrimitive -> element.contentOrNull?.takeIf { it.isNotBlank() }?.let(models::add)
            }
        }
        // Both keys can match the same object, and the distinct call below folds the repeats.
        collect(root)
        return models.distinct()
    }

    /**
     * Modelle ohne nachgewiesene Tool-Calling-Fähigkeit. Ollama liest die
     * `capabilities`-Liste aus `/api/tags`, OpenRouter die
     * `supported_parameters` aus `/models`. Andere Anbieter liefern
     * `emptySet()` = keine Einschränkung.
     */
    override suspend fun modelsWithoutTools(): Set<String> {
        val base = config.baseUrl.trimEnd('/')
        return when {
            "ollama" in base || "11434" in base -> ollamaModelsWithoutTools(base)
            "openrouter" in base -> openRouterModelsWithoutTools(base)
            else -> emptySet()
        }
    }

    /** Ollama: Fähigkeit steht in `/api/tags` → capabilities. */
    private suspend fun ollamaModelsWithoutTools(base: String): Set<String> {
        val noTools = LinkedHashSet<String>()
        try {
            // Removes a trailing /v1, because the tag listing sits on the server's native path.
            val nativeBase = base.endsWith("/v1").let { if (it) base.removeSuffix("/v1") else base }
            val response = client.get("$nativeBase/api/tags") {
                bearerHeader?.let { header(HttpHeaders.Authorization, it) }
            }
            val root = Json.parseToJsonElement(response.bodyAsText()).jsonObject
            val models = root["models"]?.jsonArray ?: return noTools
            for (entry in models) {
                val obj = entry.jsonObject
                val name = obj["name"]?.jsonPrimitive?.contentOrNull ?: continue
                // Models that report no capability list are left out, so they count as able to use
                // tools.
                val capabilities = obj["capabilities"] ?: continue
                val list = capabilities.jsonArray
                    .mapNotNull { it.jsonPrimitive.contentOrNull }
                if ("tools" !in list) noTools.add(name)
            }
            return noTools
        } catch (e: Exception) {
            log.debug("Ollama-Capabilities nicht lesbar: {}", e.message)
            // The set is created outside the try, so a parse failure partway through still returns
            // the names collected before it.
            return noTools
        }
    }

    /** OpenRouter: `supported_parameters` aus `/models`. */
    private suspend fun openRouterModelsWithoutTools(base: String): Set<String> {
        val noTools = LinkedHashSet<String>()
        try {
            val response = client.get("$base/models") {
                bearerHeader?.let { header(HttpHeaders.Authorization, it) }
            }
            val root = Json.parseToJsonElement(response.bodyAsText()).jsonObject
            val data = root["data"]?.jsonArray ?: return noTools
            for (entry in data) {
                val obj = entry.jsonObject
                val id = obj["id"]?.jsonPrimitive?.contentOrNull ?: continue
                // Entries without supported_parameters are skipped, as in the other branch, so
                // unknown support is not treated as missing.
                val params = obj["supported_parameters"] ?: continue
                val list = params.jsonArray
                    .mapNotNull { it.jsonPrimitive.contentOrNull }
                if ("tools" !in list) noTools.add(id)
            }
            return noTools
        } catch (e: Exception) {
            log.debug("OpenRouter-Capabilities nicht lesbar: {}", e.message)
            return noTools
        }
    }

    /**
     * Retries until the stream finishes or an exception is thrown. Each pass rebuilds the body
     * with the current token field, and each retry reuses the same model, messages and tools.
     */
    override suspend fun streamChat(
        messages: List<ProtocolMessage>,
        tools: List<ToolDefinition>,
        params: GenerationParams,
        onEvent: suspend (ChatEvent) -> Unit,
    ) {
        if (isLlamaProvider) {
            ensureLocalLlamaServer()
        }
        val model = resolveModel()
        // AUTO gives four candidate fields; a pinned setting gives one.
        val fallback = tokenFieldFallback()
        // When the cache already holds a field, it is used first, while attempt still starts at 0.
        var field = resolveTokenField(model, fallback)
        var attempt = 0
        // Kept apart from attempt so that loading waits never use up token-field retries.
        var modelLoadingRetries = 0
        log.info("Stream-Start: model={} tokenField={} maxTokens={} tools={} messages={}", model, field, params.maxTokens, tools.size, messages.size)
        while (true) {
            val body = buildJsonObject {
                put("model", model)
                put("stream", true)
                put("temperature", params.temperature)
                // With maxTokens of 0 or less, no limit field is sent, which also means a
                // field-name error cannot come from it.
                if (params.maxTokens > 0) putTokenField(field, params.maxTokens)
                putJsonArray("messages") {
                    // Leading system messages first, then the rest of the
                    // conversation in order.
                    val (prefix, rest) = splitLeadingSystem(messages)
                    prefix.forEach { add(it.toOpenAiJson()) }
                    rest.forEach { message ->
                        when (message) {
                            is ProtocolMessage.Tool -> add(message.toOpenAiToolJson())
                            is ProtocolMessage.System -> add(
                                buildJsonObject {
                                    put("role", "system")
                                    put("content", message.content)
                                },
                            )
                            else -> add(message.toOpenAiJson())
                        }
                    }
                }

                if (tools.isNotEmpty()) {
                    putJsonArray("tools") { tools.forEach { add(it.toOpenAiJson()) } }
                }
            }

            try {
                log.info("Provider request body: {}", body.toString())
            } catch (e: Exception) {
                // Logging must not break the request.
            }

            try {
                client.sse(
                    request = {
                        url("${config.baseUrl.trimEnd('/')}/chat/completions")
                        method = HttpMethod.Post
                        contentType(ContentType.Application.Json)
                        header(HttpHeaders.Accept, "text/event-stream")
                        bearerHeader?.let { header(HttpHeaders.Authorization, it) }
                        setBody(body.toString())
                    },
                ) {
                    // Track which index a tool call belongs to; OpenAI streams the id
                    // only in the first delta and arguments arrive incrementally after.
                    val callIdByIndex = mutableMapOf<Int, String>()
                    // Passed to the collector and read only after incoming.collect returns, for
                    // the end-of-stream log line.
                    val contentChars = AtomicReference<Int?>(0)
                    val reasoningChars = AtomicReference<Int?>(0)
                    val toolCallNames = AtomicReference<MutableList<String>?>(mutableListOf())
                    val lastFinishReason = AtomicReference<String?>(null)
                    incoming.collect(
                        OpenAISseEventCollector(
                            this@OpenAICompatibleProvider,
                            callIdByIndex,
                            onEvent,
                            contentChars,
                            reasoningChars,
                            toolCallNames,
                            lastFinishReason,
                        ),
                    )
                    log.info(
                        "Stream-Ende: model={} contentChars={} reasoningChars={} toolCalls={} finishReason={}",
                        model, contentChars.get(), reasoningChars.get(), toolCallNames.get(), lastFinishReason.get(),
                    )
                }
                // Das funktionierende Token-Feld für dieses Modell merken.
                if (params.maxTokens > 0 && fallback.size > 1) {
                    // Cached only when a field was actually sent and there was a choice to make; a
                    // pinned single field never needs learning.
                    tokenFieldCache[model] = field
                }
                return
            } catch (e: SSEClientException) {
                // Ohne Response (Verbindungsfehler) gibt es nichts auszuwerten.
                val response = e.response
                    ?: throw ApiHttpException(0, "Verbindungsfehler beim Provider: ${e.message ?: "keine Antwort"}")
                // A response, when present, is checked for rate limiting before anything else.
                response.throwIfRateLimited()
                // Reading the error body can fail; it then counts as empty, so none of the text
                // checks below match.
                val code = response.status.value
                val responseBody = try {
                    response.bodyAsText()
                } catch (readError: Exception) {
                    ""
                }
                // The wait grows by one second per retry: 1 s, 2 s, up to 20 s, about 210 s in
                // total over 20 retries before the 503 is handled like any other status.
                if (code == 503 && isModelStillLoadingError(responseBody) && modelLoadingRetries < 20) {
                    modelLoadingRetries++
                    val waitMs = 1000L * modelLoadingRetries
                    log.warn("Llama-Modell lädt noch; retry {} von 20 in {}ms (status=503 body={})", modelLoadingRetries, waitMs, responseBody.take(200))
                    delay(waitMs)
                    continue
                }
                // 400/422: ein anderes Token-Limit-Feld probieren, wenn die
                // Fehlermeldung darauf hinweist.
                when (code) {
                    // Example with AUTO: sending max_tokens gets a 400 saying "max_tokens is not
                    // supported, use max_completion_tokens"; the hint is MAX_COMPLETION_TOKENS,
                    // attempt becomes 1, and the next pass sends max_completion_tokens.
                    400, 422 -> {
                        val hint = tokenFieldHint(responseBody)
                        // A hint naming the field just sent does not count here; that case goes to
                        // the list walk below instead.
                        if (hint != null && hint != field) {
                            field = hint
                            // Position des Hinweises in der Liste übernehmen,
                            // damit weitere Versuche von dort weiterzählen.
                            fallback.indexOf(hint).takeIf { it >= 0 }?.let { attempt = it }
                            // A hint is followed even when the field is pinned; attempt then stays
                            // where it was, because the hint is not in the one-entry list.
                            continue
                        }
                        // Ohne klaren Hinweis das nächste Feld der Liste probieren.
                        if (isTokenParamError(responseBody) && attempt + 1 < fallback.size) {
                            // After this, the when ends and the loop runs again with the next
                            // field.
                            attempt++
                            field = fallback[attempt]
                        } else {
                            // Nichts mehr auszuprobieren.
                            throw httpErrorException(code, responseBody)
                        }
                    }
                    else -> {
                        // Any other status goes through the shared HTTP error check; if that
                        // returns without throwing, a code-0 connection error is raised.
                        response.throwIfHttpError()
                        throw ApiHttpException(
                            0,
                            "Verbindungsfehler beim Provider: ${e.message ?: "keine Antwort"}",
                        )
                    }
                }
            }
        }
    }

    /**
     * Llama (llama-server) meldet, solange ein Modell noch nicht fertig
     * geladen ist, Code 503 „unavailable_error" mit Text „Loading model".
     * Das ist transient (kein echter Fehler) und soll mit Backoff wiederholt
     * werden statt den Tool-Turn sofort abzubrechen.
     */
    private fun isModelStillLoadingError(body: String): Boolean {
        // Matches lowercased text, so "Loading model" and "loading model" count alike.
        val t = body.lowercase()
        return t.contains("loading model") ||
            t.contains("model is loading") ||
            t.contains("model is not loaded") ||
            (t.contains("unavailable_error") && t.contains("model"))
    }

    /**
     * Token-Limit-Reihenfolge für den Streaming-Request. Eine gepinnte Wahl
     * gilt allein; bei AUTO zuerst `max_tokens`, dann die Alternativen.
     */
    private fun tokenFieldFallback(): List<MaxTokensField> = when (config.maxTokensField) {
        // The enum order is the trial order, and the index into this list is what attempt counts.
        MaxTokensField.AUTO -> listOf(
            MaxTokensField.MAX_TOKENS,
            MaxTokensField.MAX_COMPLETION_TOKENS,
            MaxTokensField.NUM_PREDICT,
            MaxTokensField.MAX_OUTPUT_TOKENS,
        )
        else -> listOf(config.maxTokensField)
    }

    /**
     * Feld für diesen Durchlauf: Pin > bereits gelerntes Modell > erster
     * Fallback.
     */
    private fun resolveTokenField(model: String, fallback: List<MaxTokensField>): MaxTokensField =
        if (fallback.size == 1) fallback.first() else tokenFieldCache[model] ?: fallback.first()

    /**
     * AUTO maps to max_tokens only so the mapping is complete; tokenFieldFallback, tokenFieldHint
     * and the cache never supply AUTO.
     */
    private fun JsonObjectBuilder.putTokenField(field: MaxTokensField, value: Int) {
        val key = when (field) {
            MaxTokensField.MAX_COMPLETION_TOKENS -> "max_completion_tokens"
            MaxTokensField.NUM_PREDICT -> "num_predict"
            MaxTokensField.MAX_OUTPUT_TOKENS -> "max_output_tokens"
            MaxTokensField.MAX_TOKENS, MaxTokensField.AUTO -> "max_tokens"
        }
        put(key, value)
    }

    /** Nur Feld-Namen, deren voller Bezeichner im Text steht. */
    private fun tokenFieldHint(body: String): MaxTokensField? {
        // The first match wins when a message names several fields. Example: "max_tokens is not
        // supported, use max_completion_tokens instead" gives MAX_COMPLETION_TOKENS.
        val text = body.lowercase()
        return when {
            "max_completion_tokens" in text -> MaxTokensField.MAX_COMPLETION_TOKENS
            "num_predict" in text -> MaxTokensField.NUM_PREDICT
            "max_output_tokens" in text || "maxoutputtokens" in text -> MaxTokensField.MAX_OUTPUT_TOKENS
            "max_tokens" in text || "maxtokens" in text -> MaxTokensField.MAX_TOKENS
            else -> null
        }
    }

    /**
     * Ob ein 400/422 inhaltlich zu den Token-Parametern passt. Greift zuerst
     * der Hinweis auf ein konkretes Feld; sonst Formulierungen, mit denen
     * Anbieter einen abgelehnten Parameter melden, sofern "token" vorkommt —
     * alles andere zählt nicht.
     */
    private fun isTokenParamError(body: String): Boolean {
        // Example: "Unknown parameter: max_new_tokens" names no known field, but it contains
        // "token" and "unknown parameter", so it counts, and streamChat moves on to the next field
        // in the list.
        if (tokenFieldHint(body) != null) return true
        val text = body.lowercase()
        if ("token" !in text) return false
        return listOf(
            "unsupported parameter",
            "unrecognized request argument",
            "unknown parameter",
            "invalid parameter",
            "not supported",
            "additional properties are not allowed",
            "did not understand",
        ).any { needle -> needle in text }
    }

    /** Parses one OpenAI streaming `data:` chunk into [ChatEvent]s. */
    internal suspend fun handleSseChunk(
        data: String,
        callIdByIndex: MutableMap<Int, String>,
        onEvent: suspend (ChatEvent) -> Unit,
        onContent: (String) -> Unit = {},
        onReasoning: (String) -> Unit = {},
        onToolCallName: (String) -> Unit = {},
        onFinishReason: (String) -> Unit = {},
    ) {
        // Data that is not a JSON object, such as the "[DONE]" end marker, is ignored without any
        // event.
        val root = try {
            Json.parseToJsonElement(data).jsonObject
        } catch (e: Exception) {
            return
        }

        // Usage chunk.
        root["usage"]?.jsonObject?.let { usage ->
            val input = usage["prompt_tokens"]?.jsonPrimitive?.longOrNull ?: 0L
            val output = usage["completion_tokens"]?.jsonPrimitive?.longOrNull ?: 0L
            // A usage block with both counts at zero or missing emits no event.
            if (input > 0L || output > 0L) onEvent(ChatEvent.Usage(input, output))
        }

        // A chunk with usage but no choices ends here after the usage event.
        val choices = root["choices"]?.jsonArray ?: return
        for (choice in choices) {
            val obj = choice.jsonObject
            // Choices without a delta are skipped whole, including any finish_reason they carry.
            val delta = obj["delta"]?.jsonObject ?: continue

            // Beide gängigen Feldnamen: reasoning_content und reasoning.
            val reasoning = delta["reasoning_content"]?.jsonPrimitive?.contentOrNull
                ?: delta["reasoning"]?.jsonPrimitive?.contentOrNull
            // reasoning_content is preferred; reasoning is read only when reasoning_content is
            // absent or null.
            if (!reasoning.isNullOrEmpty()) {
                onReasoning(reasoning)
                onEvent(ChatEvent.ThinkingChunk(reasoning))
            }

            delta["content"]?.jsonPrimitive?.contentOrNull?.let {
                if (it.isNotEmpty()) {
                    onContent(it)
                    onEvent(ChatEvent.TextDelta(it))
                }
            }

            // Within one choice, events go out in a fixed order: reasoning, text, finish, then
            // tool calls, so a finish_reason in the same chunk is reported before that chunk's
            // tool-call deltas.
            val finishReason = obj["finish_reason"]?.jsonPrimitive?.contentOrNull
            if (finishReason != null) {
                onFinishReason(finishReason)
                onEvent(ChatEvent.StreamFinished(finishReason))
            }

            val toolCalls = delta["tool_calls"]?.jsonArray ?: continue
            for (entry in toolCalls) {
                val toolCall = entry.jsonObject
                // A missing index counts as 0, so calls sent without indexes all share one id.
                val index = toolCall["index"]?.jsonPrimitive?.int ?: 0
                toolCall["id"]?.jsonPrimitive?.contentOrNull?.let { id ->
                    callIdByIndex[index] = id
                }
                // callIdByIndex lives for the whole stream. Example: a first delta
                // {index:0,id:"call_1",function:{name:"read"}} emits
                // ToolCallStarted("call_1","read"), and a later {index:0,function:{arguments:"{"}}
                // emits ToolCallArgsDelta("call_1","{"). Without any id, "tc-0" is used.
                val callId = callIdByIndex.getOrPut(index) { "tc-$index" }
                val function = toolCall["function"]?.jsonObject
                function?.get("name")?.jsonPrimitive?.contentOrNull?.let {
                    onToolCallName(it)
                    onEvent(ChatEvent.ToolCallStarted(callId, it))
                }
                // Argument fragments are forwarded as received; joining them into full JSON is
                // left to whoever handles the events.
                val argsDelta = function?.get("arguments")?.jsonPrimitive?.contentOrNull.orEmpty()
                if (argsDelta.isNotEmpty()) {
                    onEvent(ChatEvent.ToolCallArgsDelta(callId, argsDelta))
                }
            }
        }
    }

    /**
     * Maps each message kind to an OpenAI role object; the system form matches the one built
     * inline in streamChat.
     */
    private fun ProtocolMessage.toOpenAiJson(): JsonElement = buildJsonObject {
        when (this@toOpenAiJson) {
            is ProtocolMessage.System -> {
                put("role", "system")
                put("content", content)
            }
            is ProtocolMessage.User -> {
                put("role", "user")
                put("content", content)
            }
            is ProtocolMessage.Assistant -> {
                put("role", "assistant")
                put("content", content)
                // tool_calls is written only when there are calls, and each call's arguments go
                // out as the stored JSON string.
                if (toolCalls.isNotEmpty()) {
                    putJsonArray("tool_calls") {
                        toolCalls.forEach { call ->
                            add(
                                buildJsonObject {
                                    put("id", call.id)
                                    put("type", "function")
                                    put(
                                        "function",
                                        buildJsonObject {
                                            put("name", call.name)
                                            put("arguments", call.argumentsJson)
                                        },
                                    )
                                },
                            )
                        }
                    }
                }
            }
            is ProtocolMessage.Tool -> return toOpenAiToolJson()
        }
    }

    /**
     * Tool results refer back to the assistant call by tool_call_id; name is left out when blank,
     * and the content is first passed through formatToolResultForModel with the error flag.
     */
    private fun ProtocolMessage.Tool.toOpenAiToolJson(): JsonObject = buildJsonObject {
        put("role", "tool")
        put("tool_call_id", toolCallId)
        if (name.isNotBlank()) put("name", name)
        put("content", formatToolResultForModel(name, content, isError))
    }

    /**
     * Wraps each tool in the "function" envelope, with the tool's input schema sent as its
     * parameters.
     */
    private fun ToolDefinition.toOpenAiJson(): JsonObject = buildJsonObject {
        put("type", "function")
        put(
            "function",
            buildJsonObject {
                put("name", name)
                put("description", description)
                put("parameters", inputSchema)
            },
        )
    }
}
