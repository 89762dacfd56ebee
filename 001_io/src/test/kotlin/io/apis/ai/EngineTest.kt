/*
 * Runs ChatController end to end against the OpenAI-compatible server on StandIns.llmPort,
 * covering replies, titles, folder tools with approval, questions, tasks, charts, compression,
 * rate limiting, queued messages, interrupts, conversation and run storage, MCP tools and workflow
 * runs. Every controller is made by controller(), which resets or keeps the home directory, saves
 * settings and calls init; the controllers are collected so that the AfterEach method can shut
 * them all down. Work is asynchronous, so assertions wait through eventually, a 50 ms polling loop
 * with a deadline, and through awaitReply, which also waits for generation to stop.
 */
package io.apis.ai

import io.apis.ai.engine.ChatController
import io.apis.ai.engine.QuestionAnswer
import io.apis.ai.mcp.McpManager
import io.apis.ai.model.*
import io.apis.ai.storage.RunStore
import io.apis.ai.storage.SettingsStore
import java.io.File
import java.nio.file.Files
import kotlin.io.path.*
import kotlin.test.*
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** Chat and workflow jobs through ChatController, as Main.kt creates it, against the LLM stand-in. */
class EngineTest {
    /**
     * Tests can make several controllers, and each one has to be shut down after the test.
     */
    private val controllers = mutableListOf<ChatController>()

    @AfterEach
    fun shutdown() = kotlinx.coroutines.runBlocking { controllers.forEach { it.shutdown() } }

    /**
     * The condition is checked before the deadline, so a condition that is already true returns at
     * once. The test only fails when the deadline has passed and the condition is still false.
     */
    private fun eventually(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    /**
     * Returns the content of assistant messages only, and an empty list when there is no current
     * conversation.
     */
    private fun ChatController.replies() = currentConversation?.messages.orEmpty().filter { it.role == MessageRole.ASSISTANT }.map { it.content }

    /**
     * Checking isGenerating as well means the reply is finished, not a partial stream that happens
     * to contain the text.
     */
    private fun ChatController.awaitReply(text: String) = eventually("reply '$text' in ${replies()}") {
        !isGenerating && replies().any { text in it }
    }

    companion object {
        /**
         * Builds settings with a single provider pointed at StandIns.llmPort and set as active.
         * FIRST_USER_MESSAGE titles make the expected titles predictable, and contextWindow can be
         * lowered to force compression.
         */
        fun standInSettings(contextWindow: Int = 65536) = AppSettings(
            providers = listOf(ProviderConfig("standin", "Stand-in", ProviderKind.OPENAI_COMPATIBLE,
                "http://localhost:${StandIns.llmPort}/v1", model = "stand-in", contextWindow = contextWindow)),
            activeProviderId = "standin",
            chatTitleMode = ChatTitleMode.FIRST_USER_MESSAGE,
        )

        /** A fresh home: no conversations, runs or workflows, and [settings] saved. */
        fun freshHome(settings: AppSettings) {
            val home = File(System.getProperty("user.home"), ".config/apis-ai")
            // Only files directly inside these three folders are deleted. listFiles returns null
            // when a folder is missing, and the ?. then skips it.
            listOf("conversations", "runs", "workflows").forEach { dir -> File(home, dir).listFiles()?.forEach { it.delete() } }
            SettingsStore.save(settings)
        }
    }

    /**
     * With fresh set to false, stored conversations and runs are kept, so a second controller can
     * show what it reloads.
     */
    private fun controller(settings: AppSettings = standInSettings(), fresh: Boolean = true): ChatController {
        if (fresh) freshHome(settings) else SettingsStore.save(settings)
        return ChatController(McpManager()).also { it.init(); controllers += it }
    }

    @Test
    fun `a sent message is answered, stored and titled in both title modes`() {
        val c = controller()
        c.sendMessage("hello there")
        c.awaitReply("You said: hello there")
        assertEquals("hello there", c.currentConversation!!.title)

        val ai = controller(standInSettings().copy(chatTitleMode = ChatTitleMode.AI_GENERATED))
        ai.sendMessage("tell me about bees")
        ai.awaitReply("You said: tell me about bees")
        assertEquals("tell me about bees", ai.currentConversation!!.title)
        // Even in AI_GENERATED mode, no set_chat_title tool call may end up in the stored
        // messages.
        assertTrue(ai.currentConversation!!.messages.none { it.toolCalls.any { call -> call.name == "set_chat_title" } })
    }

    @Test
    fun `folder tools run and deleting asks for approval`() {
        val folder = Files.createTempDirectory("chat")
        val keep = (folder / "keep.txt").apply { writeText("k") }
        val gone = (folder / "gone.txt").apply { writeText("g") }
        val c = controller(standInSettings().copy(allowedFolders = listOf(folder.toString())))
        c.sendMessage("""call local_list_dir {"path": "$folder"}""")
        c.awaitReply("gone.txt")
        // The reply must include the listed file name, and exactly one tool call is stored.
        assertEquals("local_list_dir", c.currentConversation!!.messages.flatMap { it.toolCalls }.single().name)

        c.sendMessage("""call local_delete_file {"path": "$keep"}""")
        eventually("approval") { c.approvalRequest != null }
        // After the request is rejected, the turn still ends with a reply containing "Tool
        // result", and the file stays.
        c.rejectApproval()
        c.awaitReply("Tool result")
        assertTrue(keep.exists())
        c.sendMessage("""call local_delete_file {"path": "$gone"}""")
        // This waits for a request that names gone exactly, not just for any pending approval.
        eventually("approval") { c.approvalRequest?.filePath == gone.toString() }
        c.approveApproval()
        eventually("deleted") { !gone.exists() && !c.isGenerating }

        // allowAIDeleteFiles skips the approval step, so no request is ever shown.
        val auto = controller(standInSettings().copy(allowedFolders = listOf(folder.toString()), allowAIDeleteFiles = true))
        auto.sendMessage("""call local_delete_file {"path": "$keep"}""")
        eventually("deleted without asking") { !keep.exists() }
        assertNull(auto.approvalRequest)
    }

    @Test
    fun `questions, tasks and charts`() {
        val c = controller(standInSettings().copy(maxTurns = 6))
        c.sendMessage("""call ask_questions {"questions": [{"id": "q1", "question": "Colour?", "header": "Colour", "options": [{"label": "Red"}, {"label": "Blue"}]}]}""")
        eventually("question") { c.questionRequest != null }
        assertEquals("Colour?", c.questionRequest!!.questions.single().question)
        // The answer is matched to its question by the id q1, and the reply must contain the
        // chosen label.
        c.submitQuestionAnswers(listOf(QuestionAnswer("q1", listOf("Blue"))))
        c.awaitReply("Blue")

        c.sendMessage("""call task_create {"title": "Write report"}""")
        eventually("reminder turn") { !c.isGenerating && c.currentConversation!!.messages.any { it.title == "Open todos" } }
        assertEquals(TaskStatus.COMPLETED, c.taskList.tasks.single().status)

        c.sendMessage("""call create_chart {"type": "pie", "title": "Share", "x": ["a", "b"], "y": [1, 3]}""")
        eventually("chart") { !c.isGenerating && c.currentConversation!!.messages.any { it.imagePngBase64 != null } }
        assertTrue(c.currentArtifacts.any { it is ChatArtifact.Image })

        // A fenced block in the message becomes a Code artifact labelled "Code", holding the text
        // between the fences without the fence lines.
        c.sendMessage("```\nalpha_line\nbeta\n```")
        c.awaitReply("beta")
        assertEquals("Code" to "alpha_line\nbeta", c.currentArtifacts.filterIsInstance<ChatArtifact.Code>().single().let { it.label to it.content })
    }

    @Test
    fun `a small context window compresses the conversation`() {
        // Each message carries 720 characters of padding (60 × 12), so four exchanges go past an
        // 1800-token window and at least one compression happens, keeping 2 messages.
        val c = controller(standInSettings(contextWindow = 1800).copy(keepMessagesOnCompression = 2))
        repeat(4) { i ->
            c.sendMessage("message $i " + "lorem ipsum ".repeat(60))
            c.awaitReply("You said: message $i")
        }
        val messages = c.currentConversation!!.messages
        assertTrue(messages.any { it.kind == MessageKind.COMPRESSION }, messages.map { it.kind }.toString())
        assertTrue(messages.any { it.compressed })
        assertNotNull(c.contextPercentage)
    }

    @Test
    fun `a workflow's second compression summarizes every message it marks compressed`() {
        // With a 400-token window, each long step overflows, so the run compresses more than once.
        val c = controller(standInSettings(contextWindow = 400).copy(keepMessagesOnCompression = 2))
        c.newWorkflow()
        val long = "lorem ipsum ".repeat(60)
        val wf = c.workflows.first().copy(title = "Long", nodes = listOf(
            WorkflowNode("in", WorkflowNodeType.INPUT, "In"),
            WorkflowNode("a", title = "A", prompt = "step one $long"),
            WorkflowNode("b", title = "B", prompt = "step two $long"),
            WorkflowNode("c", title = "C", prompt = "step three")),
            edges = listOf(WorkflowEdge("in", "a"), WorkflowEdge("a", "b"), WorkflowEdge("b", "c")))
        c.saveWorkflow(wf)
        c.startWorkflow(wf.id, "go")
        val runId = c.activeWorkflowRunId!!
        eventually("run done") { c.workflowRuns[runId]?.status == WorkflowRunStatus.DONE }
        // The run's conversation is read back from ConversationStore on disk, not from memory.
        val messages = io.apis.ai.storage.ConversationStore.load(c.workflowRuns[runId]!!.conversationId!!)!!.messages
        val summaries = messages.filter { it.kind == MessageKind.COMPRESSION }
        assertTrue(summaries.size >= 2, messages.map { it.kind to it.compressed }.toString())
        // The last summary must cover the second step's text, which shows that it summarized every
        // message it marked compressed.
        assertTrue("step two" in summaries.last().content, summaries.last().content.take(200))
    }

    @Test
    fun `a 429 is retried, queued messages follow, interrupt stops a turn`() {
        val c = controller()
        // This message makes the first request fail with a 429. The controller then shows a
        // countdown, and this is attempt 1.
        c.sendMessage("rate limit once please")
        eventually("rate-limit countdown") { c.rateLimitRemaining != null }
        assertEquals(1, c.rateLimitAttempt)
        // Messages sent while the turn waits are queued in order and sent after it.
        c.sendMessage("queued one")
        c.sendMessage("queued two")
        assertEquals(listOf("queued one", "queued two"), c.queuedMessages)
        c.awaitReply("You said: queued two")
        assertTrue(c.replies().any { "rate limit once please" in it })
        // The number of messages equals the number of distinct ids, so the retry added no
        // duplicates.
        assertEquals(c.currentConversation!!.messages.size, c.currentConversation!!.messages.map { it.id }.toSet().size)

        c.sendMessage("wait 5s then answer")
        eventually("generating") { c.isGenerating }
        c.interrupt()
        eventually("stopped") { !c.isGenerating }
        // The 300 ms pause after stopping lets any late reply arrive before the check that none
        // was stored.
        Thread.sleep(300)
        assertTrue(c.replies().none { "wait 5s" in it })
    }

    @Test
    fun `conversations are created, renamed, deleted and loaded again`() {
        val c = controller()
        c.sendMessage("first chat")
        c.awaitReply("You said: first chat")
        val first = c.currentConversationId!!
        c.renameCurrentConversation("Renamed")
        c.newConversation()
        val second = c.currentConversationId!!
        assertNotEquals(first, second)
        c.loadConversation(first)
        assertEquals("Renamed", c.currentConversation!!.title)
        // A run still marked RUNNING must come back as CANCELLED when a controller loads it again.
        RunStore.save(WorkflowRunState("wf", runId = "run-left", status = WorkflowRunStatus.RUNNING, conversationId = "conv-x"))
        // This run belongs to the first conversation, so deleting that conversation must remove
        // the run from memory and from RunStore.
        RunStore.save(WorkflowRunState("wf", runId = "run-of-first", status = WorkflowRunStatus.DONE, conversationId = first))

        // The same home is reused, so this controller reloads the renamed conversation and both
        // runs.
        val again = controller(fresh = false)
        assertTrue(again.conversations.any { it.id == first && it.title == "Renamed" })
        assertEquals(WorkflowRunStatus.CANCELLED, again.workflowRuns["run-left"]!!.status)
        again.deleteConversation(first)
        // The deleted conversation was the one loaded, so afterwards no conversation is current.
        assertNull(again.currentConversation)
        assertTrue(again.conversations.none { it.id == first })
        assertNull(again.workflowRuns["run-of-first"])
        assertNull(RunStore.load("run-of-first"))
    }

    @Test
    fun `an mcp tool is called from a chat`() {
        // Starts the script at StandIns.mcpServerJs with node over stdio, under the server name
        // "everything".
        val c = controller(standInSettings().copy(mcpServers = listOf(
            McpServerConfig("ev", "everything", "node", listOf(StandIns.mcpServerJs.path, "stdio")))))
        // The MCP connection is made asynchronously, and its tools are named "<server
        // name>__<tool>".
        eventually("mcp tools") { c.workflowToolNames.contains("everything__echo") }
        c.sendMessage("""call everything__echo {"message": "from the chat"}""")
        c.awaitReply("Echo: from the chat")
    }

    @Test
    fun `workflows run node by node, are cancelled and open as conversations`() {
        val c = controller()
        c.newWorkflow()
        val sub = c.workflows.first().copy(title = "Sub", nodes = listOf(
            WorkflowNode("s-in", WorkflowNodeType.INPUT, "In"), WorkflowNode("s-a", title = "Inner", prompt = "inner step")),
            edges = listOf(WorkflowEdge("s-in", "s-a")))
        c.saveWorkflow(sub)
        // Pauses 2 ms before creating another workflow; the next line takes workflows.first() as
        // the new one, so that list must put the newest first.
        Thread.sleep(2)
        c.newWorkflow()
        val main = c.workflows.first().copy(title = "Main", nodes = listOf(
            WorkflowNode("in", WorkflowNodeType.INPUT, "In"),
            WorkflowNode("a", title = "A", prompt = "step one"),
            WorkflowNode("b", title = "B", prompt = "step two"),
            WorkflowNode("s", WorkflowNodeType.SUBWORKFLOW, "S", subWorkflowId = sub.id)),
            edges = listOf(WorkflowEdge("in", "a"), WorkflowEdge("a", "b"), WorkflowEdge("b", "s")))
        c.saveWorkflow(main)
        c.startWorkflow(main.id, "the input")
        val runId = c.activeWorkflowRunId!!
        eventually("run done") { c.workflowRuns[runId]?.status == WorkflowRunStatus.DONE }
        // Opens the finished run's transcript as a WORKFLOW conversation whose messages carry the
        // id of the node that made them.
        c.openWorkflowRunAsConversation(runId)
        val messages = c.currentConversation!!.messages
        assertEquals(ConversationType.WORKFLOW, c.currentConversation!!.type)
        for (node in listOf("a", "b")) {
            assertTrue(messages.any { it.workflowNodeId == node && it.role == MessageRole.ASSISTANT && "step" in it.content }, node)
        }
        // The subworkflow node must also leave at least one message of its own.
        assertTrue(messages.any { it.workflowNodeId == "s" })

        Thread.sleep(2)
        c.newWorkflow()
        // Reuses main's graph under the new workflow's id and changes node a to "wait 4s", so the
        // run stays RUNNING long enough to be cancelled.
        val slow = main.copy(id = c.workflows.first().id, nodes = main.nodes.map { if (it.id == "a") it.copy(prompt = "wait 4s") else it })
        c.saveWorkflow(slow)
        c.startWorkflow(slow.id, "x")
        val slowRun = c.activeWorkflowRunId!!
        eventually("running") { c.workflowRuns[slowRun]?.status == WorkflowRunStatus.RUNNING }
        c.cancelWorkflowRun(slowRun)
        eventually("cancelled") { c.workflowRuns[slowRun]?.status == WorkflowRunStatus.CANCELLED }

        c.deleteWorkflow(sub.id)
        assertTrue(c.workflows.none { it.id == sub.id })
        // Deleting a workflow removes it both from the controller's list and from WorkflowStore.
        assertNull(io.apis.ai.storage.WorkflowStore.load(sub.id))
    }
}
