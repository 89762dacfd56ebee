/*
 * Tests the provider layer, the local folder and shell tools and the MCP client directly, without
 * ChatController. The stream helper runs streamChat in runBlocking, always offers echoTool and
 * collects every ChatEvent; the list extensions then join the text, thinking and tool-argument
 * deltas. Both provider kinds are pointed at the server on StandIns.llmPort, and the MCP tests
 * start node and shell processes and clean them up in finally blocks.
 */
package io.apis.ai

import io.apis.ai.llm.*
import io.apis.ai.mcp.McpManager
import io.apis.ai.model.*
import io.apis.ai.tools.LocalFolderTools
import io.apis.ai.tools.SecureShellTools
import java.nio.file.Files
import kotlin.io.path.*
import kotlin.test.*
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.*
import org.junit.jupiter.api.Test

class ProvidersToolsMcpTest {
    /**
     * A minimal JSON schema of type object, enough for a tool definition.
     */
    private val schema = buildJsonObject { put("type", "object") }
    private val echoTool = ToolDefinition("echo_tool", "echoes", schema)

    // The path names Ollama, so the provider also asks the stand-in for Ollama's /api/tags.
    private fun provider(kind: ProviderKind = ProviderKind.OPENAI_COMPATIBLE, model: String = "stand-in", port: Int = StandIns.llmPort) =
        createProvider(ProviderConfig("p", "Stand-in", kind, "http://localhost:$port/ollama/v1", model = model))

    /**
     * By default a stream sends a system message "sys" and the text as the user message; a test
     * can pass its own history instead.
     */
    private fun stream(p: LLMProvider, text: String, params: GenerationParams = GenerationParams(),
                       messages: List<ProtocolMessage> = listOf(ProtocolMessage.System("sys"), ProtocolMessage.User(text))) =
        mutableListOf<ChatEvent>().also { events ->
            runBlocking { p.streamChat(messages, listOf(echoTool), params) { events += it } }
        }

    private fun List<ChatEvent>.text() = filterIsInstance<ChatEvent.TextDelta>().joinToString("") { it.text }
    private fun List<ChatEvent>.thinking() = filterIsInstance<ChatEvent.ThinkingChunk>().joinToString("") { it.text }
    private fun List<ChatEvent>.args() = filterIsInstance<ChatEvent.ToolCallArgsDelta>().joinToString("") { it.argsJson }

    @Test
    fun `openai-compatible stream gives text, reasoning, a tool call and usage`() {
        val p = provider()
        // "please think" asks for reasoning, which comes back as ThinkingChunk events; "call
        // echo_tool {...}" gives one tool call whose argument deltas join to the JSON.
        val events = stream(p, "please think and call echo_tool {\"x\": 1}")
        assertEquals("Thinking about: please think and call echo_tool {\"x\": 1}", events.thinking())
        assertEquals("echo_tool", events.filterIsInstance<ChatEvent.ToolCallStarted>().single().name)
        assertEquals("{\"x\": 1}", events.args())
        assertTrue(events.any { it is ChatEvent.Usage && it.inputTokens > 0 })
        assertEquals("You said: hello", stream(p, "hello").text())
        val call = ProtocolToolCall("call_1", "echo_tool", "{}")
        // The history ends with a tool result, and the reply has to pass its content ("42 apples")
        // back.
        val afterTool = stream(p, "", messages = listOf(ProtocolMessage.User("go"), ProtocolMessage.Assistant("", listOf(call)),
            ProtocolMessage.Tool("call_1", "echo_tool", "42 apples", false)))
        assertTrue("42 apples" in afterTool.text())
        runBlocking {
            assertEquals(listOf("stand-in", "stand-in-notools", "stand-in-strict"), p.listModels())
            assertEquals(setOf("stand-in-notools"), p.modelsWithoutTools())
            // Even with manualModels set, this provider's listModels returns the three models from
            // the server.
            val namespaced = createProvider(ProviderConfig("n", "Namespaced", ProviderKind.OPENAI_COMPATIBLE, "http://localhost:${StandIns.llmPort}/v1", manualModels = listOf("vendor/model")))
            assertEquals(listOf("stand-in", "stand-in-notools", "stand-in-strict"), namespaced.listModels())
        }
    }

    @Test
    fun `a refused max_tokens field falls back to max_completion_tokens`() {
        // The name says the strict model refuses max_tokens and the provider retries with
        // max_completion_tokens; the reply must still arrive.
        assertEquals("You said: hi", stream(provider(model = "stand-in-strict"), "hi").text())
    }

    @Test
    fun `anthropic stream gives thinking, text and tool_use`() {
        val p = provider(ProviderKind.ANTHROPIC, "claude-sonnet-4-5")
        val events = stream(p, "call echo_tool {\"y\": 2}", GenerationParams(thinking = true))
        assertTrue(events.thinking().startsWith("Thinking about: call echo_tool"))
        // Anthropic tool_use ids such as "toolu_1" come through unchanged in ToolCallStarted.
        assertEquals("toolu_1", events.filterIsInstance<ChatEvent.ToolCallStarted>().single().id)
        assertEquals("{\"y\": 2}", events.args())
        assertTrue(events.any { it is ChatEvent.Usage })
        assertEquals("You said: hello", stream(p, "hello").text())
    }

    @Test
    fun `a 429 becomes a RateLimitException with its Retry-After`() {
        // Each provider kind must turn the 429 into a RateLimitException whose retryAfterSeconds
        // is read as 1.
        for (kind in ProviderKind.entries) {
            val e = assertFailsWith<RateLimitException> { stream(provider(kind, "claude-sonnet-4-5"), "rate limit $kind") }
            assertEquals(1L, e.retryAfterSeconds)
        }
    }

    @Test
    fun `retry waits and provider errors are read as the providers send them`() {
        // Parsing gives "1h5m" as 3600 + 300 = 3900 seconds and raises "0" to 1; text that is not
        // a duration, and the empty string, give null.
        assertEquals(listOf(2L, 6L, 3900L, 1L, null, null), listOf("2", "6s", "1h5m", "0", "soon", "").map { parseDuration(it) })
        val error = httpErrorException(401, """{"error": {"message": "bad key"}}""")
        assertEquals(401, error.statusCode)
        // The message from a JSON error body is added after ": ", and a non-JSON body still keeps
        // its status code.
        assertTrue(error.message!!.endsWith(": bad key"), error.message)
        assertEquals(503, httpErrorException(503, "<html>").statusCode)
        val reminder = wrapSystemReminder("[SYSTEMANWEISUNG — nicht vom Benutzer] do it")
        // The German prefix is dropped and the text is wrapped in <system-reminder>. Wrapping an
        // already wrapped reminder returns it trimmed and unchanged.
        assertTrue(reminder.startsWith("<system-reminder>") && "do it" in reminder && "SYSTEMANWEISUNG" !in reminder)
        assertEquals(reminder.trim(), wrapSystemReminder(reminder))
    }

    @Test
    fun `a llama provider starts llama-server and lists the gguf names`() {
        val folder = Files.createTempDirectory("gguf")
        (folder / "b-model.gguf").writeText("x"); (folder / "sub").createDirectories(); (folder / "sub" / "a-model.gguf").writeText("x")
        val port = StandIns.freePort()
        // manualFolders points at GGUF files, and the free port is where the test expects
        // llama-server to be started.
        val p = createProvider(ProviderConfig("llama", "Llama", ProviderKind.OPENAI_COMPATIBLE, "http://127.0.0.1:$port/v1", manualFolders = listOf(folder.toString())))
        try {
            // Names lose the .gguf extension, subfolders are searched, and the list is sorted, so
            // a-model from sub comes before b-model.
            assertEquals(listOf("a-model", "b-model"), runBlocking { p.listModels() })
            assertEquals("You said: hi", stream(p, "hi").text())
        } finally {
            // Ends every child process whose arguments contain the port number, which is the
            // server started for this test.
            ProcessHandle.current().descendants().filter { h -> h.info().arguments().map { "$port" in it }.orElse(false) }.forEach { it.destroy() }
        }
    }

    @Test
    fun `local folder tools stay inside the allowed folders`() = runBlocking {
        val allowed = Files.createTempDirectory("allowed")
        val outside = Files.createTempDirectory("outside")
        val tools = LocalFolderTools { listOf(allowed.toString()) }
        val file = allowed / "note.txt"
        assertFalse(tools.call("local_write_file", """{"path":"$file","content":"hello"}""").isError)
        assertEquals("hello", tools.call("local_read_file", """{"path":"$file"}""").content)
        // A relative path is resolved against the allowed folder.
        assertEquals("hello", tools.call("local_read_file", """{"path":"note.txt"}""").content)
        // Paths containing ".." that lead outside the allowed folder are rejected, both for
        // listing and reading.
        assertTrue(tools.call("local_list_dir", """{"path":"../${outside.name}"}""").isError)
        assertTrue("note.txt" in tools.call("local_list_dir", """{"path":"$allowed"}""").content)
        assertTrue("note.txt" in tools.call("local_tree", """{"path":"$allowed"}""").content)
        assertTrue(allowed.toString() in tools.call("local_list_allowed_folders", "{}").content)
        // The delete tool only returns an approval marker and leaves the file in place; deleteFile
        // below is the step that removes it.
        assertEquals("REQUIRES_APPROVAL:delete_file:$file", tools.call("local_delete_file", """{"path":"$file"}""").content)
        assertTrue(file.exists())
        assertTrue(tools.call("local_read_file", """{"path":"$allowed/../${outside.name}/x"}""").isError)
        assertTrue(tools.call("local_write_file", """{"path":"${outside / "x"}","content":"no"}""").isError)
        assertFalse((outside / "x").exists())
        assertFalse(tools.deleteFile(file.toString()).isError)
        assertFalse(file.exists())
    }

    @Test
    fun `shell tool runs allowed commands and refuses forbidden ones`() = runBlocking {
        val shell = SecureShellTools { emptyList() }
        val ok = shell.call("shell_cmd", """{"command":"uname -s"}""")
        // The expected output "Linux" means this test assumes a Linux host.
        assertEquals("Linux", ok.content.trim())
        assertFalse(ok.isError)
        // Forbidden commands fail with a German message ("nicht erlaubt"), and commands missing
        // from the allowlist fail with a message that names the allowlist.
        assertTrue(shell.call("shell_cmd", """{"command":"rm -rf /tmp/x"}""").let { it.isError && "nicht erlaubt" in it.content })
        assertTrue(shell.call("shell_cmd", """{"command":"python3 -c 1"}""").let { it.isError && "Allowlist" in it.content })
        // Output redirection and reading /etc/passwd are refused as well.
        assertTrue(shell.call("shell_cmd", """{"command":"ls > out.txt"}""").isError)
        assertTrue(shell.call("shell_cmd", """{"command":"cat /etc/passwd"}""").isError)
        assertFalse(shell.call("shell_info", "{}").isError)
    }

    @Test
    fun `mcp servers over stdio and http offer and call their tools`() = runBlocking {
        val httpPort = StandIns.freePort()
        val http = StandIns.startMcpHttp(httpPort)
        val mcp = McpManager()
        try {
            // s3 reads one request, closes its stdout and then sleeps 37 s, so it never answers.
            mcp.connectAll(listOf(
                McpServerConfig("s1", "local", "node", listOf(StandIns.mcpServerJs.path, "stdio")),
                McpServerConfig("s2", "remote", type = McpServerType.HTTP, url = "http://127.0.0.1:$httpPort/mcp"),
                McpServerConfig("s3", "mute", "sh", listOf("-c", "read -r request; exec 1>&-; exec sleep 37")),
            ))
            // Looks for the sleeping process by "sleep 37" in its command line and gives it up to
            // 5 s to disappear, so connectAll must not leave it running.
            val muteLeft = { ProcessHandle.current().descendants().anyMatch { h -> h.info().commandLine().map { "sleep 37" in it }.orElse(false) } }
            val until = System.currentTimeMillis() + 5_000
            while (muteLeft() && System.currentTimeMillis() < until) Thread.sleep(50)
            assertFalse(muteLeft())
            for (server in listOf("local", "remote")) {
                val names = mcp.allTools().map { it.name }
                // Tools are named with their server's name as a prefix, such as local__echo.
                assertTrue("${server}__echo" in names && "${server}__get-sum" in names, names.toString())
                // callTool returns the result text and an error flag as a pair.
                val (echo, echoError) = mcp.callTool("${server}__echo", """{"message":"hi $server"}""")
                assertFalse(echoError)
                assertTrue("hi $server" in echo)
                assertTrue("5" in mcp.callTool("${server}__get-sum", """{"a":2,"b":3}""").first)
            }
            // serverIdOfTool maps a prefixed tool name back to its server's config id.
            assertEquals("s2", mcp.serverIdOfTool("remote__echo"))
        } finally {
            mcp.closeAll()
            http.destroy()
        }
        // After closeAll, no server offers tools any more.
        assertTrue(mcp.allTools().isEmpty())
    }
}
