package io.apis.ai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import io.apis.ai.engine.ChatController
import io.apis.ai.ui.components.RightPanel

/**
 * The whole window: the sidebar, the main area of the selected tab (the chat with its right panel,
 * or the workflows) and, when opened, the settings.
 */
@Composable
fun App(controller: ChatController) {
    ApisTheme(controller.settings) {
        var selectedTab by remember { mutableStateOf(SidebarTab.CHAT) }
        var settingsOpen by remember { mutableStateOf(false) }
        // A conversation opened from anywhere (a run's "as conversation" included) shows in the chat.
        var shownConversation by remember { mutableStateOf(controller.currentConversationId) }
        LaunchedEffect(controller.currentConversationId) {
            if (controller.currentConversationId != shownConversation) {
                shownConversation = controller.currentConversationId
                if (shownConversation != null) selectedTab = SidebarTab.CHAT
            }
        }
        Row(Modifier.fillMaxSize().background(bgMain)) {
            Sidebar(controller, selectedTab, { selectedTab = it }, onOpenSettings = { settingsOpen = true })
            Box(Modifier.weight(1f).fillMaxHeight()) {
                when {
                    settingsOpen -> SettingsScreen(controller, onClose = { settingsOpen = false })
                    selectedTab == SidebarTab.CHAT -> ChatScreen(controller)
                    else -> WorkflowScreen(controller)
                }
            }
            if (selectedTab == SidebarTab.CHAT && !settingsOpen) RightPanel(controller)
        }
    }
}
