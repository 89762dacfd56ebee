/*
 * Drives App(controller) in a headless Compose UI test: the user types into the message field,
 * clicks Send and waits until the expected text or controller state appears. Each test gets a
 * reset home directory with its settings saved, English strings and an initialized ChatController
 * before the content is set. Assertions check both the semantics tree and controller fields such
 * as currentConversation, availableModels and error. The controller is shut down in a finally
 * block even when the test body fails.
 */
package io.apis.ai

import androidx.compose.ui.test.*
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.mcp.McpManager
import io.apis.ai.model.*
import io.apis.ai.ui.App
import java.nio.file.Files
import kotlin.io.path.*
import kotlin.test.*
import org.junit.jupiter.api.Test

/** The chat screen of App(controller), headless, against the LLM stand-in. */
@OptIn(ExperimentalTestApi::class)
class ChatUiTest {
    companion object {
        /**
         * The steps run in a fixed order: the home directory is reset and settings are saved
         * before the controller exists, so init only loads this test's state.
         */
        fun app(settings: AppSettings = EngineTest.standInSettings(), test: ComposeUiTest.(ChatController) -> Unit) {
            EngineTest.freshHome(settings)
            // The matchers below look for English labels such as "Write a message", "Send" and
            // "Dismiss", so the language must be en.
            I18n.setLanguage("en")
            val controller = ChatController(McpManager()).also { it.init() }
            try {
                runComposeUiTest {
                    setContent { App(controller) }
                    test(controller)
                }
            } finally {
                // shutdown runs inside runBlocking, so the test thread waits until it has
                // finished.
                kotlinx.coroutines.runBlocking { controller.shutdown() }
            }
        }

        fun ComposeUiTest.send(text: String) {
            // Finds the text field by its set-text action and its placeholder text, using a
            // substring match.
            onNode(hasSetTextAction() and hasText("Write a message", substring = true)).performTextInput(text)
            onNodeWithContentDescription("Send").performClick()
        }

        /**
         * Polls the semantics tree until at least one node's text contains the given text, or
         * equals it when substring is false; waitUntil fails once timeout milliseconds have
         * passed.
         */
        fun ComposeUiTest.awaitText(text: String, substring: Boolean = true, timeout: Long = 20_000) =
            waitUntil("'$text' shows", timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun `a sent message is answered on screen`() = app {
        send("hello screen")
        awaitText("You said: hello screen")
    }

    @Test
    fun `a chart shows in the chat and in the preview panel`() = app {
        // A message of the form "call <tool> <json>" gets a reply that calls that tool with that
        // JSON; the tests in this file and in EngineTest rely on this.
        send("""call create_chart {"type": "line", "title": "T", "x": ["a", "b"], "y": [1, 2]}""")
        waitUntil("chart image", 20_000) { onAllNodesWithContentDescription("Chart 'line'", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // "1 item" is the English singular artifact count, which the preview panel shows for the
        // single chart.
        awaitText("1 item")
    }

    @Test
    fun `a delete asks, and approving deletes the file`() {
        val folder = Files.createTempDirectory("ui")
        val file = (folder / "old.txt").apply { writeText("x") }
        // The file lies inside the allowed folder, and allowAIDeleteFiles is left at its default,
        // so the delete waits for approval in the UI.
        app(EngineTest.standInSettings().copy(allowedFolders = listOf(folder.toString()))) {
            send("""call local_delete_file {"path": "$file"}""")
            awaitText("The AI wants to delete")
            onNodeWithText("Allow deletion").performClick()
            // Success is checked on disk rather than on screen: the file must be gone within 10 s.
            waitUntil("deleted", 10_000) { !file.exists() }
        }
    }

    @Test
    fun `a question is answered`() = app {
        // Only "Pear" is marked isRecommended, so exactly one "Recommended" label should appear.
        send("""call ask_questions {"questions": [{"id": "q", "question": "Which fruit?", "header": "Fruit", "options": [{"label": "Apple"}, {"label": "Pear", "isRecommended": true}]}]}""")
        awaitText("Which fruit?")
        onNodeWithText("Recommended").assertExists()
        onNodeWithText("Pear").performClick()
        onNodeWithText("Send answers").performClick()
        // Here `it` is the controller; the chosen label has to come back inside an assistant
        // message of the current conversation.
        waitUntil("answer stored", 20_000) { it.currentConversation!!.messages.any { m -> m.role == MessageRole.ASSISTANT && "Pear" in m.content } }
        // After the answers are sent, the question form and its button disappear.
        onNodeWithText("Send answers").assertDoesNotExist()
    }

    @Test
    fun `picking a model changes the conversation's model`() = app {
        // The model list loads asynchronously after init, so the picker is only opened once
        // availableModels is filled.
        waitUntil("models", 10_000) { it.availableModels.isNotEmpty() }
        // The first click opens the picker by its current model name, and the second picks the
        // other model.
        onNodeWithText("stand-in").performClick()
        onNodeWithText("stand-in-strict").performClick()
        waitUntil("model set", 5_000) { it.currentConversation?.model == "stand-in-strict" }
        send("strict hello")
        awaitText("You said: strict hello")
    }

    @Test
    fun `an error shows and is dismissed`() {
        // freePort returns a port that nothing listens on, so every provider request fails and
        // sets controller.error.
        val closed = StandIns.freePort()
        val settings = EngineTest.standInSettings().let { s -> s.copy(providers = s.providers.map { p -> p.copy(baseUrl = "http://127.0.0.1:$closed/v1") }) }
        app(settings) {
            send("anyone there?")
            waitUntil("error", 20_000) { it.error != null }
            onNodeWithText("Dismiss").performClick()
            waitUntil("dismissed", 5_000) { it.error == null }
            // Dismissing both clears error and removes the banner.
            onNodeWithText("Dismiss").assertDoesNotExist()
        }
    }
}
