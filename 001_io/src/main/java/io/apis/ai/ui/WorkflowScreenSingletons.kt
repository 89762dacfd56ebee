/*
 * Holds the workflow screens' fixed pieces of composable UI (icons, labels, save-state indicators
 * and button contents) as lambdas that are built once and shared. Each lambda reads its text from
 * I18n.strings when it runs, so the string is looked up at composition time rather than when the
 * object is first loaded. The RowScope lambdas fit row-shaped slots such as button content, the
 * LazyItemScope one fits a lazy-list item, and the plain ones fit icon or label slots. None of
 * them take parameters or hold state, so a caller cannot change their text, size or colour.
 */
package io.apis.ai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.apis.ai.i18n.I18n

/**
 * Because this is an object, each val is created once per process, so every call site passes the
 * same lambda instance instead of building a new one on each recomposition.
 */
internal object WorkflowScreenSingletons {

    /** Recent-runs section header with spacing above and below. */
    internal val recentRunsHeader: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
        Text(
            I18n.strings["workflow.recentRuns"], color = textMain,
            style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(8.dp))
    }

    /**
     * The icon-only lambdas give their Icon a localized content description, because no visible
     * text sits beside them for accessibility services to read.
     */
    internal val openRunIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.PlayArrow, I18n.strings["workflow.open"], tint = seafoam,
        )
    }

    internal val openAsChatIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Forum, I18n.strings["common.openAsChat"], tint = textMuted,
        )
    }

    /**
     * This draws the same PlayArrow glyph with the same seafoam tint as openRunIcon, and only the
     * spoken description differs, so the two look identical on screen.
     */
    internal val startIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.PlayArrow, I18n.strings["common.start"], tint = seafoam,
        )
    }

    internal val editIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Edit, I18n.strings["common.edit"], tint = textMuted,
        )
    }

    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Delete, I18n.strings["common.delete"], tint = textMuted,
        )
    }

    /**
     * This is the only icon lambda tinted with textMain, the same colour the recent-runs header
     * uses for its text.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.ArrowBack, I18n.strings["common.back"], tint = textMain,
        )
    }

    /** Unsaved-changes indicator: a small amber dot followed by a bold amber label. */
    internal val unsavedChangesIndicator: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .padding(horizontal = 8.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot is a 6dp Box with a circle-shaped background, so the visible mark is round
            // and not square.
            androidx.compose.foundation.layout.Box(
                Modifier
                    .size(6.dp)
                    .background(androidx.compose.ui.graphics.Color(0xFFF59E0B), androidx.compose.foundation.shape.CircleShape),
            )
            // With the Row's 8dp start padding, the 6dp dot and this 6dp gap, the label starts
            // 20dp in from the row's leading edge (8 + 6 + 6).
            Spacer(Modifier.width(6.dp))
            Text(
                I18n.strings["common.unsavedChanges"],
                color = androidx.compose.ui.graphics.Color(0xFFFBBF24),
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
            )
        }
    }

    /** Saved-changes indicator: a check icon followed by a label. */
    internal val savedChangesIndicator: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .padding(horizontal = 8.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // contentDescription is null because the label that follows already states the saved
            // state, so a description here would be announced twice.
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = seafoam,
            )
            // The 8dp padding, the 12dp icon and this 4dp gap place the label 24dp in from the
            // row's leading edge, compared with 20dp in the unsaved indicator.
            Spacer(Modifier.width(4.dp))
            Text(
                I18n.strings["common.savedChanges"],
                color = seafoam,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Medium,
            )
        }
    }

    /**
     * Each button content pairs an 18dp icon, left without a description because the label beside
     * it carries the meaning, with that label. Save and Run use a 6dp gap, while the add and
     * delete contents use 4dp.
     */
    internal val saveButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Filled.Save, null, modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(I18n.strings["workflowEditor.save"])
    }

    internal val runButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Filled.PlayArrow, null, modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(I18n.strings["workflowEditor.run"])
    }

    internal val addAgentButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Filled.Add, null, modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(4.dp))
        Text(I18n.strings["workflowEditor.addAgent"])
    }

    internal val addStartButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Filled.Add, null, modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(4.dp))
        Text(I18n.strings["workflowEditor.addStart"])
    }

    internal val addInputButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Filled.Add, null, modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(4.dp))
        Text(I18n.strings["workflowEditor.addInput"])
    }

    internal val addSubWorkflowButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Filled.Add, null, modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(4.dp))
        Text(I18n.strings["workflowEditor.addSubWorkflow"])
    }

    internal val deleteButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Filled.Delete, null, modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(4.dp))
        Text(I18n.strings["common.delete"])
    }

    /**
     * The reset, cancel and run-confirm contents are text only, and their RowScope receiver exists
     * only so they fit the same button-content slot type as the icon buttons.
     */
    internal val resetButtonContent: @Composable RowScope.() -> Unit = {
        Text(I18n.strings["workflowEditor.reset"])
    }

    /**
     * This is a plain composable rather than a RowScope one, for label slots whose lambda takes no
     * receiver.
     */
    internal val inputLabel: @Composable () -> Unit = {
        Text(I18n.strings["workflow.inputLabel"])
    }

    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(I18n.strings["common.cancel"])
    }

    /**
     * This uses the same workflowEditor.run key as runButtonContent, so editing that string
     * changes both buttons.
     */
    internal val runConfirmButtonContent: @Composable RowScope.() -> Unit = {
        Text(I18n.strings["workflowEditor.run"])
    }
}
