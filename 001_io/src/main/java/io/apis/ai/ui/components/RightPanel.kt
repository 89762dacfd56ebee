/*
 * Builds a 320dp-wide side panel with two tabs: one previews the controller's current artifacts
 * and one shows tasks. RightPanel keeps the selected tab index (0 for preview, 1 for tasks) and
 * passes it down to TabRow, which reports clicks back through onSelect. Crossfade then shows
 * either ArtifactPanel or TaskPanel for that index. A LaunchedEffect keyed on the artifact count
 * overrides the selection whenever the count changes. TabButton takes its colors from the selected
 * flag and draws a count badge only for positive counts.
 */
package io.apis.ai.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.ui.bgMain
import io.apis.ai.ui.seafoam
import io.apis.ai.ui.textMuted

/**
 * 右侧面板：
 * 两个 Tab 切换：左侧预览，右侧任务
 */
@Composable
fun RightPanel(
    controller: ChatController,
    modifier: Modifier = Modifier
) {
    // The same list feeds the badge count, the effect key and the preview panel, so all three stay
    // consistent within one composition.
    val artifacts = controller.currentArtifacts
    // The index survives recomposition through remember but resets to 0 if RightPanel leaves and
    // re-enters composition; the effect below runs on first composition too, so with no artifacts
    // the panel opens on tasks.
    var selectedTab by remember { mutableIntStateOf(0) }

    // 产物数量变化时：有产物切到预览，否则切到任务
    LaunchedEffect(artifacts.size) {
        // Only a change in size re-runs this: if the user clicks to tasks while 2 artifacts exist,
        // the tab stays there until the count moves, for example from 2 to 3, which switches back
        // to preview; a same-size replacement list does not switch.
        selectedTab = if (artifacts.isNotEmpty()) 0 else 1
    }

    Surface(
        modifier = modifier.fillMaxHeight().width(320.dp).background(bgMain),
        color = bgMain
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Tab 栏
            TabRow(
                selectedTab = selectedTab,
                onSelect = { selectedTab = it },
                previewBadgeCount = artifacts.size
            )

            // Tab 内容切换（带淡入淡出动画）
            Crossfade(targetState = selectedTab) { tab ->
                if (tab == 0) {
                    // Any index other than 0 falls through to the task panel, so this check and
                    // TabRow's indices must stay in step.
                    ArtifactPanel(artifacts = artifacts, modifier = Modifier.fillMaxSize())
                } else {
                    TaskPanel(controller = controller, modifier = Modifier.fillMaxSize())
                }
            }
        }
    }
}

/**
 * TabRow holds no state of its own; with weight(1f) on each button, the 320dp width minus 24dp of
 * padding and the 8dp gap leaves 144dp per tab.
 */
@Composable
private fun TabRow(
    selectedTab: Int,
    onSelect: (Int) -> Unit,
    previewBadgeCount: Int
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        TabButton(
            label = I18n.strings.get("rightPanel.preview"),
            icon = Icons.Filled.Brush,
            selected = selectedTab == 0,
            badgeCount = previewBadgeCount,
            onClick = { onSelect(0) },
            modifier = Modifier.weight(1f)
        )
        // The badge count is fixed at 0 here, so the tasks tab never shows a badge.
        TabButton(
            label = I18n.strings.get("rightPanel.tasks"),
            icon = Icons.Filled.CheckCircle,
            selected = selectedTab == 1,
            badgeCount = 0,
            onClick = { onSelect(1) },
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Tab 按钮：
 * 未选中：outlineVariant/30 边框 + bgMain 背景 + textMuted 文字
 * 选中：seafoam/50 边框 + seafoam/12 背景 + seafoam 文字
 */
@Composable
private fun TabButton(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    badgeCount: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val bg = if (selected) seafoam.copy(alpha = 0.12f) else bgMain
    val border = if (selected) seafoam.copy(alpha = 0.5f) else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)
    val textColor = if (selected) seafoam else textMuted
    val shape = RoundedCornerShape(8.dp)

    Surface(
        modifier = modifier
            .height(36.dp)
            .clickable(onClick = onClick),
        shape = shape,
        color = bg,
        border = BorderStroke(1.dp, border)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The description is null because the label text beside the icon already names the
            // tab.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = textColor
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = label,
                color = textColor,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                style = MaterialTheme.typography.labelMedium
            )
            // Counts of zero or below hide the badge and its spacer entirely.
            if (badgeCount > 0) {
                // 数量角标
                Spacer(Modifier.width(6.dp))
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = seafoam.copy(alpha = 0.2f),
                    border = BorderStroke(1.dp, seafoam.copy(alpha = 0.4f))
                ) {
                    // The full number is shown without a cap, so 120 artifacts render as "120" and
                    // widen the badge.
                    Text(
                        text = badgeCount.toString(),
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
                        color = seafoam,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}
