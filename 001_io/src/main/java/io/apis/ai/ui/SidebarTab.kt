package io.apis.ai.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuOpen
import androidx.compose.material.icons.filled.Forum
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Top-level sections of the sidebar, each with its label and icon.
 */
internal enum class SidebarTab(val label: String, val icon: ImageVector) {
    CHAT("Chat", Icons.Filled.Forum),
    /**
     * AutoMirrored icons flip horizontally in right-to-left layouts. Declaration order sets each
     * tab's ordinal.
     */
    WORKFLOWS("Workflows", Icons.AutoMirrored.Filled.MenuOpen),
}
