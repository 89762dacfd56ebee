/*
 * Drives the sidebar and the settings screens through the Compose test API inside the app harness
 * from ChatUiTest. Each test clicks nodes found by text or content description, then blocks in
 * waitUntil on a state condition so the asserts run only after the change lands. The settings
 * tests also read back what SettingsStore.load returns. The language test ends by selecting
 * English and saving again, so the stored language is English once more.
 */
package io.apis.ai

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.*
import io.apis.ai.ChatUiTest.Companion.app
import io.apis.ai.ChatUiTest.Companion.awaitText
import io.apis.ai.ChatUiTest.Companion.send
import io.apis.ai.model.*
import io.apis.ai.storage.SettingsStore
import kotlin.test.*
import org.junit.jupiter.api.Test

/** The sidebar and the settings screen of App(controller), headless. */
@OptIn(ExperimentalTestApi::class)
class SidebarSettingsUiTest {
    /**
     * hasText matches a node's label as well as its current content, so this helper finds a field
     * by its label ("Temperature") or by what it holds ("first chat"); hasSetTextAction keeps the
     * match to editable nodes.
     */
    private fun ComposeUiTest.field(label: String) = onNode(hasSetTextAction() and hasText(label)).performScrollTo()

    @Test
    fun `conversations are created, opened, renamed and deleted from the sidebar`() = app { c ->
        send("first chat")
        awaitText("You said: first chat")
        val first = c.currentConversationId
        onAllNodes(hasText("Chat") and hasClickAction())[1].performClick()
        // Only a changed currentConversationId shows that a new conversation was opened; after 5
        // 000 ms waitUntil fails the test.
        waitUntil("new conversation", 5_000) { c.currentConversationId != first }
        send("second chat")
        awaitText("You said: second chat")

        // This is an exact match on the title, so the reply "You said: first chat" does not match,
        // and onNodeWithText fails if more than one node does.
        onNodeWithText("first chat", substring = false).performClick()
        waitUntil("opened", 5_000) { c.currentConversationId == first }
        onAllNodesWithContentDescription("Rename")[1].performClick()
        // The rename field starts with the current title, so it is found by that text and, once
        // replaced, by the new one.
        field("first chat").performTextReplacement("renamed chat")
        field("renamed chat").performKeyInput { pressKey(Key.Enter) }
        waitUntil("renamed", 5_000) { c.currentConversation?.title == "renamed chat" }
        // Renamed last, it now leads the list.
        onAllNodesWithContentDescription("Rename")[0].performClick()
        field("renamed chat").performTextReplacement("oops")
        // Escape is expected to drop the edit, so the title on screen and in currentConversation
        // stays "renamed chat".
        field("oops").performKeyInput { pressKey(Key.Escape) }
        awaitText("renamed chat")
        assertEquals("renamed chat", c.currentConversation?.title)

        // Index 0 is now the renamed conversation, so this deletes the one whose id is first.
        onAllNodesWithContentDescription("Delete")[0].performClick()
        waitUntil("deleted", 5_000) { c.conversations.none { it.id == first } }
        onNodeWithText("renamed chat").assertDoesNotExist()
    }

    @Test
    fun `a workflow and its run are listed, opened, and the run shows in the chat`() = app { c ->
        c.newWorkflow()
        // The first listed workflow is taken as the one newWorkflow just made, and it is given an
        // input node joined by one edge to a node prompting "say hi".
        val wf = c.workflows.first().copy(title = "Listed flow", nodes = listOf(
            WorkflowNode("in", WorkflowNodeType.INPUT, "In"), WorkflowNode("a", title = "A", prompt = "say hi")),
            edges = listOf(WorkflowEdge("in", "a")))
        c.saveWorkflow(wf)
        // The active workflow, and after the run the active run, are cleared, so the clicks below
        // are what must open them again.
        c.setActiveWorkflow(null)
        c.startWorkflow(wf.id, "go")
        waitUntil("run done", 20_000) { c.workflowRuns.values.any { it.status == WorkflowRunStatus.DONE } }
        c.setActiveWorkflowRun(null)
        onNodeWithText("Workflows", substring = false).performClick()
        onAllNodesWithText("Listed flow")[0].performClick()
        waitUntil("workflow opened", 5_000) { c.activeWorkflowId == wf.id }
        onAllNodesWithContentDescription("Open as chat")[0].performClick()
        // single() fails unless exactly one run exists; its conversation is the one the chat must
        // switch to.
        val runConversation = c.workflowRuns.values.single().conversationId
        waitUntil("run in chat", 5_000) { c.currentConversationId == runConversation }
        awaitText("Write a message", timeout = 5_000)
    }

    @Test
    fun `appearance settings are saved and the language follows at once`() = app { c ->
        onNodeWithContentDescription("Settings").performClick()
        onNodeWithText("Ocean").performClick()
        onNodeWithText("Light").performClick()
        onNodeWithText("Deutsch").performClick()
        // German labels show before Save is pressed, so the save button itself is then found as
        // "Speichern".
        awaitText("Darstellung")
        onNodeWithText("Speichern").performClick()
        // The store is polled until it reads back "de", and only then are theme and mode compared.
        waitUntil("saved", 5_000) { SettingsStore.load().language == "de" }
        val saved = SettingsStore.load()
        assertEquals(ThemeId.OCEAN to ThemeMode.LIGHT, saved.themeId to saved.themeMode)
        onNodeWithText("English").performClick()
        onNodeWithText("Save").performClick()
    }

    @Test
    fun `a provider added and made active answers the next message`() = app { c ->
        onNodeWithContentDescription("Settings").performClick()
        onNodeWithText("Providers").performClick()
        onNodeWithText("New provider").performScrollTo().performClick()
        field("New provider").performTextReplacement("Mine")
        onAllNodes(hasSetTextAction() and hasText("Base URL")).onLast().performScrollTo().performTextInput("http://localhost:${StandIns.llmPort}/v1")
        // Clicking the new name is expected to make it the active provider, which the
        // activeProviderId assert checks.
        onAllNodesWithText("Mine")[0].performScrollTo().performClick()
        onNodeWithText("Save").performClick()
        onNodeWithText("Close").performClick()
        val mine = SettingsStore.load().providers.single { it.name == "Mine" }
        assertEquals(mine.id, SettingsStore.load().activeProviderId)
        onAllNodes(hasText("Chat") and hasClickAction())[1].performClick()
        send("through mine")
        awaitText("You said: through mine")
        // The new conversation carries Mine's id, so the reply came through the provider added
        // here.
        assertEquals(mine.id, c.currentConversation!!.providerId)
    }

    @Test
    fun `system settings save folders and delete rule, and an added mcp server connects`() = app { c ->
        onNodeWithContentDescription("Settings").performClick()
        onNodeWithText("System").performClick()
        field("Shared folders (one per line)").performTextInput("/tmp")
        onNodeWithText("AI may delete files without asking").performScrollTo().performClick()
        onNodeWithText("Add MCP server").performScrollTo().performClick()
        field("Command").performTextInput("node")
        // With one argument per line, the newline splits the input into the script path and
        // "stdio", the two args asserted below.
        field("Arguments (one per line)").performTextInput("${StandIns.mcpServerJs.path}\nstdio")
        onNodeWithText("Save").performClick()
        // The tool name appears only once the node process has started and connected, hence the 30
        // s bound.
        waitUntil("mcp connected", 30_000) { c.workflowToolNames.contains("server1__echo") }
        val saved = SettingsStore.load()
        assertEquals(listOf("/tmp"), saved.allowedFolders)
        assertTrue(saved.allowAIDeleteFiles)
        assertEquals(listOf(StandIns.mcpServerJs.path, "stdio"), saved.mcpServers.single().args)
    }

    @Test
    fun `params are saved`() = app { c ->
        onNodeWithContentDescription("Settings").performClick()
        onNodeWithText("Parameters").performClick()
        field("Temperature").performTextReplacement("0.3")
        field("Max turns").performTextReplacement("9")
        onNodeWithText("Generated by the AI").performScrollTo().performClick()
        onNodeWithText("Save").performClick()
        val saved = SettingsStore.load()
        assertEquals(Triple(0.3, 9, ChatTitleMode.AI_GENERATED), Triple(saved.temperature, saved.maxTurns, saved.chatTitleMode))
    }
}
