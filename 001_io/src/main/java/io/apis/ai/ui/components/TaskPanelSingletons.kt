/*
 * Holds one composable lambda in an object, so it is created once and the same instance is shared
 * by every caller.
 */
package io.apis.ai.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.apis.ai.i18n.I18n
import io.apis.ai.ui.textMuted

internal object TaskPanelSingletons {
    /**
     * The icon gets its content description from I18n, so screen readers can announce it.
     */
    internal val expandSubtasksIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.ExpandMore, I18n.strings["tasks.expandSubtasks"], Modifier.size(16.dp), tint = textMuted)
    }
}
