package io.apis.ai

import androidx.compose.ui.test.*
import io.apis.ai.ChatUiTest.Companion.app
import io.apis.ai.ChatUiTest.Companion.awaitText
import io.apis.ai.engine.ChatController
import io.apis.ai.model.*
import io.apis.ai.storage.WorkflowStore
import kotlin.test.*
import org.junit.jupiter.api.Test

/** The workflow list, editor, canvas, properties panel and run screen of App(controller), headless. */
@OptIn(ExperimentalTestApi::class)
class WorkflowUiTest {
    private fun ComposeUiTest.field(label: String) = onNode(hasSetTextAction() and hasText(label))

    private fun ComposeUiTest.openWorkflows() = onNodeWithText("Workflows", substring = false).performClick()

    /** A saved workflow: an input node followed by agents with these prompts. */
    private fun saved(c: ChatController, title: String, vararg prompts: String): Workflow {
        c.newWorkflow()
        // Ids are "in", "n0", "n1" and so on. For the prompts "first step" and "second step",
        // zipWithNext chains them with the edges in→n0 and n0→n1.
        val nodes = listOf(WorkflowNode("in", WorkflowNodeType.INPUT, "In")) + prompts.mapIndexed { i, p -> WorkflowNode("n$i", title = "Step $i", prompt = p) }
        val wf = c.workflows.first().copy(title = title, nodes = nodes, edges = nodes.zipWithNext { a, b -> WorkflowEdge(a.id, b.id) })
        c.saveWorkflow(wf)
        Thread.sleep(2)
        return wf
    }

    @Test
    fun `a workflow is built on the canvas, given a prompt and a model, and saved`() = app { c ->
        openWorkflows()
        onNodeWithText("Workflow", substring = false).performClick()
        waitUntil("editor", 5_000) { c.activeWorkflowId != null }
        // The later clicks expect the three added nodes to be titled "Input 1", "Agent 2" and
        // "Agent 3".
        onNodeWithText("Input", substring = false).performClick()
        onNodeWithText("Agent", substring = false).performClick()
        onNodeWithText("Agent", substring = false).performClick()
        // A connect button followed by a click on the target adds an edge: first Input 1→Agent 2,
        // then Agent 2→Agent 3. The final click on Agent 2 selects it for the properties panel.
        onNodeWithContentDescription("Connect from Input 1").performClick()
        onAllNodesWithText("Agent 2").onFirst().performClick()
        onNodeWithContentDescription("Connect from Agent 2").performClick()
        onAllNodesWithText("Agent 3").onFirst().performClick()
        onAllNodesWithText("Agent 2").onFirst().performClick()
        field("Instruction").performTextInput("summarise the input")
        // The model dropdown is opened only after the "standin" provider's models have loaded.
        waitUntil("models", 10_000) { c.modelsForProvider("standin").isNotEmpty() }
        onAllNodesWithText("Model", substring = false).onFirst().performClick()
        onNodeWithText("stand-in-strict").performClick()
        onNodeWithText("Unsaved changes").assertExists()
        onNodeWithText("Save", substring = false).performClick()
        awaitText("Saved")
        // The stored record is reloaded rather than read from the screen, and !! fails if nothing
        // was saved under the active id.
        val stored = WorkflowStore.load(c.activeWorkflowId!!)!!
        assertEquals(3, stored.nodes.size)
        assertEquals(2, stored.edges.size)
        val agent = stored.nodes.single { it.title == "Agent 2" }
        assertEquals("summarise the input" to "stand-in-strict", agent.prompt to agent.modelId)
        assertTrue(stored.validate().isValid, stored.validate().errors.toString())
    }

    @Test
    fun `a run asks for its input, reaches DONE with each node's messages, and opens as a conversation`() = app { c ->
        val wf = saved(c, "Two steps", "first step", "second step")
        openWorkflows()
        waitUntil("editor", 5_000) { c.activeWorkflowId == wf.id }
        // The first Run opens the input prompt, and the last Run node is its confirm button.
        onNodeWithText("Run", substring = false).performClick()
        field("Input").performTextInput("the input text")
        onAllNodesWithText("Run", substring = false).onLast().performClick()
        waitUntil("run done", 20_000) { c.workflowRuns.values.any { it.status == WorkflowRunStatus.DONE } }
        awaitText("Done")
        // Each step's prompt comes back as a "You said:" reply, one for each agent node.
        awaitText("You said: first step")
        awaitText("You said: second step")
        onNodeWithContentDescription("As conversation").performClick()
        val conversationId = c.workflowRuns.values.single().conversationId
        waitUntil("in chat", 5_000) { c.currentConversationId == conversationId }
        awaitText("Write a message")
    }

    @Test
    fun `a running workflow is cancelled`() = app { c ->
        val wf = saved(c, "Slow", "wait 5s")
        c.startWorkflow(wf.id, "x")
        openWorkflows()
        // The run must still be RUNNING when Cancel is clicked, or CANCELLED is never reached.
        waitUntil("running", 5_000) { c.workflowRuns.values.any { it.status == WorkflowRunStatus.RUNNING } }
        onNodeWithContentDescription("Cancel").performClick()
        waitUntil("cancelled", 10_000) { c.workflowRuns.values.single().status == WorkflowRunStatus.CANCELLED }
    }

    @Test
    fun `a workflow is deleted from the list and a sub-workflow node picks its target`() = app { c ->
        val target = saved(c, "Target flow", "inner")
        val doomed = saved(c, "Doomed flow", "x")
        c.setActiveWorkflow(null)
        openWorkflows()
        // The list's row follows the sidebar's.
        onAllNodes(hasContentDescription("Delete") and hasAnyAncestor(hasText("Doomed flow"))).onLast().performClick()
        waitUntil("deleted", 5_000) { c.workflows.none { it.id == doomed.id } }
        // The stored record is gone too, not just the list entry.
        assertNull(WorkflowStore.load(doomed.id))

        onNodeWithText("Workflow", substring = false).performClick()
        waitUntil("editor", 5_000) { c.activeWorkflowId != null && c.activeWorkflowId != target.id }
        onNodeWithText("Sub-workflow", substring = false).performClick()
        onAllNodesWithText("Target workflow", substring = false).onFirst().performClick()
        // onLast picks the last "Target flow" node, the option in the picker opened just above.
        onAllNodesWithText("Target flow").onLast().performClick()
        onNodeWithText("Save", substring = false).performClick()
        awaitText("Saved")
        // The new workflow holds only the sub-workflow node, so single() finds it, and its
        // subWorkflowId must be the target's id.
        assertEquals(target.id, WorkflowStore.load(c.activeWorkflowId!!)!!.nodes.single().subWorkflowId)
    }

    @Test
    fun `running an empty workflow, from the list or the editor, starts no run and shows its problems`() = app { c ->
        c.newWorkflow()
        c.setActiveWorkflow(null)
        openWorkflows()
        // The empty workflow's row is found by its title, and its Start button must report the
        // problem instead of starting a run.
        onAllNodes(hasContentDescription("Start") and hasAnyAncestor(hasText("Neuer Workflow"))).onLast().performClick()
        awaitText("Workflow enthält keine Nodes.")
        onNodeWithText("Run", substring = false).performClick()
        onAllNodesWithText("Run", substring = false).onLast().performClick()
        awaitText("Workflow enthält keine Nodes.")
        // Neither path left a run behind or an active run id.
        assertTrue(c.workflowRuns.isEmpty())
        assertNull(c.activeWorkflowRunId)
    }
}
