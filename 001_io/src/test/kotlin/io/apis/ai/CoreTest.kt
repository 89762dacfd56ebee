/*
 * Unit-tests chart rendering, the JSON stores and settings migration, I18n lookup, task trees,
 * inline file-reference parsing, SVG scaling and workflow graph rules, with no UI or network. The
 * stores write under user.home in .config/apis-ai, the same directory that EngineTest.freshHome
 * empties. Each test resets any global state it changes, such as the language or the settings
 * file.
 */
package io.apis.ai

import androidx.compose.ui.graphics.toAwtImage
import io.apis.ai.charts.ChartRenderer
import io.apis.ai.engine.ChatSession
import io.apis.ai.i18n.I18n
import io.apis.ai.model.*
import io.apis.ai.storage.ConversationStore
import io.apis.ai.storage.RunStore
import io.apis.ai.storage.SettingsStore
import io.apis.ai.storage.WorkflowStore
import io.apis.ai.ui.components.InlineNode
import io.apis.ai.ui.components.InlineParser
import io.apis.ai.ui.components.SvgRenderer
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.test.*
import org.junit.jupiter.api.Test

class CoreTest {
    @Test
    fun `charts render each type to a non-blank png of the requested size`() {
        for (type in listOf("bar", "line", "scatter", "pie")) {
            val chart = ChartRenderer.render(type, "T", listOf("a", "b", "c"), listOf(1.0, 3.0, 2.0), "X", "Y", 320, 240)
            val image = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(chart.pngBase64)))
            assertEquals(320 to 240, image.width to image.height, type)
            // Samples every fourth pixel in both directions (80 × 60 = 4800 points) and needs more
            // than three distinct colours, so a plain or nearly empty image fails.
            val colours = (0 until 320 step 4).flatMap { x -> (0 until 240 step 4).map { y -> image.getRGB(x, y) } }.toSet()
            assertTrue(colours.size > 3, "$type is blank")
        }
        // These calls leave out width and height and use the defaults. render must reject empty
        // data, x and y of different lengths (one label against two values) and an unknown type.
        assertFailsWith<IllegalArgumentException> { ChartRenderer.render("bar", null, emptyList(), emptyList(), null, null) }
        assertFailsWith<IllegalArgumentException> { ChartRenderer.render("bar", null, listOf("a"), listOf(1.0, 2.0), null, null) }
        assertFailsWith<IllegalArgumentException> { ChartRenderer.render("radar", null, listOf("a"), listOf(1.0), null, null) }
    }

    @Test
    fun `stores keep what is saved and settings migrate a legacy prompt`() {
        val settings = AppSettings(providers = knownProviders(), activeProviderId = "claude", language = "fr", maxTurns = 7)
        SettingsStore.save(settings)
        assertEquals(settings, SettingsStore.load())

        // A nested StoredToolCall checks that data-class equality survives a save and load round
        // trip, and not just the top-level fields.
        val conv = newConversation("ollama", "m").copy(id = "conv-store-test", messages = listOf(
            StoredMessage("m1", MessageRole.ASSISTANT, "hi", toolCalls = listOf(StoredToolCall("c1", "t", "{}", "ok")))))
        ConversationStore.save(conv)
        assertEquals(conv, ConversationStore.load(conv.id))
        assertTrue(ConversationStore.list().any { it.id == conv.id })
        ConversationStore.delete(conv.id)
        assertNull(ConversationStore.load(conv.id))

        val wf = newWorkflow("W").copy(nodes = listOf(WorkflowNode("n1", WorkflowNodeType.INPUT, "in")))
        WorkflowStore.save(wf)
        assertEquals(wf, WorkflowStore.load(wf.id))
        val run = WorkflowRunState(wf.id, status = WorkflowRunStatus.DONE)
        RunStore.save(run)
        assertEquals(run, RunStore.load(run.runId))

        // Writing the raw file by hand recreates an older settings layout that SettingsStore.load
        // must migrate.
        val file = Paths.get(System.getProperty("user.home"), ".config", "apis-ai", "settings.json")
        // A legacy systemPrompt at internal version 1 moves into userSystemPrompt, and the version
        // becomes 3.
        Files.writeString(file, """{"systemPrompt":"Be brief.","internalSystemPromptVersion":1}""")
        val migrated = SettingsStore.load()
        assertEquals("Be brief." to 3, migrated.userSystemPrompt to migrated.internalSystemPromptVersion)
        // JsonPrimitive quotes and escapes the text. When the legacy prompt equals
        // SYSTEM_PROMPT_INTERNAL, it is not kept as a user prompt, so userSystemPrompt comes out
        // empty.
        Files.writeString(file, """{"systemPrompt":${kotlinx.serialization.json.JsonPrimitive(SYSTEM_PROMPT_INTERNAL)}}""")
        assertEquals("", SettingsStore.load().userSystemPrompt)
        // The file is removed so that later loads in other tests don't pick up this migrated
        // state.
        Files.delete(file)
    }

    @Test
    fun `i18n switches language and falls back`() {
        val expected = mapOf("de" to "Abbrechen", "en" to "Cancel", "es" to "Cancelar", "fr" to "Annuler")
        for ((code, text) in expected) {
            I18n.setLanguage(code)
            assertEquals(text, I18n.strings["common.cancel"])
        }
        // An unknown language code falls back to German, and a missing key is shown as the key
        // inside angle brackets.
        I18n.setLanguage("xx")
        assertEquals("de", I18n.currentLanguage)
        assertEquals("<no.such.key>", I18n.strings["no.such.key"])
        // format fills the placeholders in argument order, here 3 and then 5.
        assertEquals("3 von 5 offen", I18n.strings.format("tasks.openCount", 3, 5))
        // plural picks the singular key only for a count of 1; a count of 0 takes the plural form.
        assertEquals("1 Element" to "0 Elemente", I18n.strings.plural("artifact.countOne", "artifact.countOther", 1) to
            I18n.strings.plural("artifact.countOne", "artifact.countOther", 0))
        // The language is set back to en because ChatUiTest matches English labels.
        I18n.setLanguage("en")
    }

    @Test
    fun `deleting a subtask keeps its parent and siblings, in workflows and chats`() {
        val manager = TaskManager()
        val session = ChatSession(newConversation("p", "m"), { AppSettings() }, { ProviderConfig("p", "P", ProviderKind.OPENAI_COMPATIBLE, "http://localhost") })
        // The same check runs against TaskManager and ChatSession through bound references. create
        // returns the new task's id, which is passed to delete and used as the parent.
        for ((create, delete, tasks) in listOf(
            Triple(manager::createTask, manager::deleteTask) { manager.taskList.tasks },
            Triple(session::createTask, session::deleteTask) { session.taskList.tasks })) {
            val parent = create("Parent", null)
            create("Keep", parent)
            delete(create("Gone", parent))
            // Deleting the child "Gone" must leave a single top-level "Parent" holding only
            // "Keep".
            assertEquals(listOf("Parent" to listOf("Keep")), tasks().map { it.title to it.subtasks.map { sub -> sub.title } })
        }
    }

    @Test
    fun `a file reference mid-sentence is parsed and a wide svg is shrunk, not cropped`() {
        // In "@notes//tmp/notes.txt" the label ends at the first slash and the rest is the
        // absolute path, while " now" after the space stays outside the reference.
        assertEquals(InlineNode.FileRef("notes", "/tmp/notes.txt"), InlineParser("see @notes//tmp/notes.txt now").parse().filterIsInstance<InlineNode.FileRef>().single())
        val svg = """<svg xmlns="http://www.w3.org/2000/svg" width="3000" height="300"><rect width="1500" height="300" fill="blue"/><rect x="1500" width="1500" height="300" fill="red"/></svg>"""
        val image = SvgRenderer.renderToImageBitmap(svg, 1024)!!.toAwtImage()
        // A width limit of 1024 scales the 3000 × 300 SVG by 1024/3000, which gives a height of
        // 102.4, stored as 102.
        assertEquals(1024 to 102, image.width to image.height)
        // Pixel x = 1000 falls in the right half of the scaled image, so red there shows that the
        // second rectangle was shrunk rather than cut off.
        assertEquals(0xFFFF0000.toInt(), image.getRGB(1000, 50))
    }

    @Test
    fun `workflow rules on a small graph`() {
        val nodes = listOf(
            WorkflowNode("in", WorkflowNodeType.INPUT, "In"),
            WorkflowNode("a", title = "A"),
            WorkflowNode("b", title = "B"),
        )
        val wf = Workflow("wf", "W", nodes = nodes, edges = listOf(WorkflowEdge("in", "a"), WorkflowEdge("a", "b")))
        // The INPUT node is the start, nextNode follows the single outgoing edge, and the last
        // node has no next node.
        assertEquals("in", wf.startNode()?.id)
        assertEquals("b", wf.nextNode("a")?.id)
        assertNull(wf.nextNode("b"))
        assertFalse(wf.hasCycle())
        assertEquals(listOf("in", "a", "b"), wf.orderedNodes().map { it.id })
        assertTrue(wf.validate().let { it.isValid && it.errors.isEmpty() })

        val cyclic = wf.copy(edges = wf.edges + WorkflowEdge("b", "a"))
        assertTrue(cyclic.hasCycle())
        // Adding the edge b → a gives a cycle, yet orderedNodes still lists each node once in the
        // same order.
        assertEquals(listOf("in", "a", "b"), cyclic.orderedNodes().map { it.id })
        // The validation messages are in German; the test matches the word "Zyklus".
        assertTrue(cyclic.validate().errors.any { "Zyklus" in it })

        val sub = wf.copy(nodes = nodes + WorkflowNode("s", WorkflowNodeType.SUBWORKFLOW, "S", subWorkflowId = "gone"),
            edges = wf.edges + WorkflowEdge("b", "s"))
        // The lambda passed to validate decides whether a workflow id exists; returning false
        // makes the subworkflow reference count as unknown.
        assertTrue(sub.validate { false }.errors.any { "unbekannten Workflow" in it })
        // A workflow with no nodes is invalid.
        assertFalse(Workflow("e", "E").validate().isValid)
    }
}
