package io.apis.ai

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.mcp.McpManager
import io.apis.ai.ui.App
import io.apis.ai.ui.logoResourceFor

import kotlinx.coroutines.runBlocking

fun main() = application {
  // The controller is created once and kept across recompositions.
  val controller = remember {
    // init runs once inside remember, before the settings are read below.
    ChatController(McpManager()).also { it.init() }
  }
  // Apply the configured language before any string is composed.
  I18n.setLanguage(controller.settings.language)

  // Shut the controller down when the application leaves composition.
  DisposableEffect(Unit) {
    onDispose {
      // runBlocking holds the disposal until shutdown finishes, so the controller's work completes
      // before the application exits; onDispose cannot suspend.
      runBlocking { controller.shutdown() }
    }
  }

  val windowState = rememberWindowState(width = 1280.dp, height = 800.dp)
  // Keyed on the application scope so the close handler stays the same reference across
  // recompositions.
  val close = remember(this) { ::exitApplication }

  Window(
      onCloseRequest = close,
      state = windowState,
      title = "Apis AI",
      icon = painterResource(logoResourceFor(controller.settings.themeId)),
  ) {
    App(controller)
  }
}
