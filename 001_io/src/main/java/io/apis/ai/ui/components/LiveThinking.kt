/*
 * Shows a muted, rounded block with a title line and a body text that can be folded away by a
 * click anywhere on the block. Whether the body is shown is local state, seeded from collapsed.
 */
package io.apis.ai.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import io.apis.ai.i18n.I18n
import io.apis.ai.ui.pillBg
import io.apis.ai.ui.textMuted

/** The model's thinking (or another note) in a muted block; a click folds it to its label. */
@Composable
fun LiveThinking(text: String, collapsed: Boolean = false, title: String = I18n.strings["chat.thinking"]) {
    // Keyed on collapsed, so a new collapsed value from the caller resets the fold state, while
    // clicks in between toggle it locally. With collapsed = true the block starts with only its
    // title.
    var open by remember(collapsed) { mutableStateOf(!collapsed) }
    Column(
        Modifier.fillMaxWidth().background(pillBg, RoundedCornerShape(8.dp)).clickable { open = !open }.padding(10.dp),
    ) {
        Text(title, color = textMuted, style = MaterialTheme.typography.labelMedium)
        // The title stays visible when folded, so the block never shrinks to nothing and can
        // always be clicked open again.
        if (open) Text(text, color = textMuted, fontStyle = FontStyle.Italic, style = MaterialTheme.typography.bodySmall)
    }
}
