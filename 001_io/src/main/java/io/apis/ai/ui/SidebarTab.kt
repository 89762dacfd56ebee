package io.apis.ai.ui

import io.apis.ai.i18n.I18n
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuOpen
import androidx.compose.material.icons.filled.Forum
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Top-level sections of the sidebar, each with its label and icon.
 */
internal enum class SidebarTab(private val labelKey: String, val icon: ImageVector) {
    CHAT("sidebar.tabChat", Icons.Filled.Forum),
    /**
     * AutoMirrored icons flip horizontally in right-to-left layouts. Declaration order sets each
     * tab's ordinal.
     */
    WORKFLOWS("sidebar.tabWorkflows", Icons.AutoMirrored.Filled.MenuOpen);

    /** Looked up on every access, so it follows the current language. */
    val label: String get() = I18n.strings[labelKey]
}
