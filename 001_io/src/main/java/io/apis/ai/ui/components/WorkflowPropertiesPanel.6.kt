package io.apis.ai.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.apis.ai.i18n.Strings
import io.apis.ai.model.WorkflowNode
import io.apis.ai.ui.borderPrompt
import io.apis.ai.ui.seafoam
import io.apis.ai.ui.seafoamBright
import io.apis.ai.ui.textMain
import io.apis.ai.ui.textMuted

// Content of the forced-tool dropdown: a search field followed by a scrollable
// list with a "no forced tool" entry and the tool groups, each group either a
// selectable category row or a plain header, followed by its tools.
@Composable
internal fun ColumnScope.NodeForcedToolPickerContent(
    node: WorkflowNode,
    onForcedToolExpandedChange: (Boolean) -> Unit,
    forcedToolSearchQuery: String,
    onForcedToolSearchQueryChange: (String) -> Unit,
    forcedToolPickerGroups: List<ToolPickerGroup>,
    strings: Strings,
    onToolSelected: (String?) -> Unit
) {
    // The query is only reported upward through onForcedToolSearchQueryChange. Any filtering has
    // already been applied to forcedToolPickerGroups by the caller.
    OutlinedTextField(
        value = forcedToolSearchQuery,
        onValueChange = onForcedToolSearchQueryChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        placeholder = {
            Text(
                strings.get("wfProps.searchTool")
            )
        },
        singleLine = true
    )
    // The height is capped at 280 dp and the list scrolls on its own, so a long tool list cannot
    // push the search field out of the dropdown. The scroll position is remembered only while this
    // content is composed.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 280.dp)
            .verticalScroll(rememberScrollState())
    ) {
        // This entry is always shown first, even when no groups exist, so the forced tool can be
        // cleared with null. Every selecting click also closes the dropdown by passing false to
        // onForcedToolExpandedChange.
        DropdownMenuItem(
            text = {
                Text(
                    strings.get(
                        "wfProps.noForcedTool"
                    )
                )
            },
            onClick = {
                onToolSelected(
                    null
                )
                onForcedToolExpandedChange(
                    false
                )
            }
        )
        // With no groups at all, a disabled placeholder row is shown instead. Its empty onClick
        // never fires, so the menu stays open.
        if (
            forcedToolPickerGroups.isEmpty()
        ) {
            DropdownMenuItem(
                text = {
                    Text(
                        strings.get(
                            "wfProps.noToolsAvailable"
                        )
                    )
                },
                onClick = {},
                enabled = false
            )
        } else {
            // Every group, including the first, starts with a half-transparent divider. This also
            // draws a divider between the "no forced tool" entry and the first group.
            forcedToolPickerGroups
                .forEach { grp ->
                    HorizontalDivider(
                        modifier =
                            Modifier
                                .padding(
                                    horizontal =
                                        0.dp,
                                    vertical =
                                        4.dp
                                ),
                        color =
                            borderPrompt
                                .copy(
                                    alpha =
                                        0.5f
                                )
                    )
                    // Categories get a selectable row only when both categoryId and categoryLabel
                    // are non-null; a group with an id but no label falls back to the plain
                    // header, yet its tools below are still indented because that indent checks
                    // categoryId alone.
                    if (
                        grp.categoryId !=
                            null &&
                        grp.categoryLabel !=
                            null
                    ) {
                        // Selection is matched by comparing the node's forcedToolName with the
                        // category id, so a forced category is held in the same field as a single
                        // tool name, and the two share one namespace.
                        val isSelected =
                            node.forcedToolName ==
                                grp.categoryId
                        DropdownMenuItem(
                            text = {
                                Row(
                                    verticalAlignment =
                                        Alignment
                                            .CenterVertically
                                ) {
                                    // The icon has no content description because the label text
                                    // beside it already names the category.
                                    Icon(
                                        imageVector =
                                            Icons
                                                .Default
                                                .Build,
                                        contentDescription =
                                            null,
                                        modifier =
                                            Modifier
                                                .size(
                                                    16.dp
                                                ),
                                        tint =
                                            if (
                                                isSelected
                                            ) {
                                                // The brighter tint marks the category that is
                                                // currently forced.
                                                seafoamBright
                                            } else {
                                                seafoam
                                            }
                                    )
                                    Spacer(
                                        modifier =
                                            Modifier
                                                .width(
                                                    8.dp
                                                )
                                    )
                                    // The label is kept to a single line and ellipsized so that
                                    // long category names keep every row the same height.
                                    Text(
                                        text =
                                            grp.categoryLabel,
                                        color =
                                            if (
                                                isSelected
                                            ) {
                                                seafoamBright
                                            } else {
                                                seafoam
                                            },
                                        fontWeight =
                                            FontWeight.SemiBold,
                                        maxLines =
                                            1,
                                        overflow =
                                            TextOverflow
                                                .Ellipsis
                                    )
                                }
                            },
                            onClick = {
                                onToolSelected(
                                    grp.categoryId
                                )
                                onForcedToolExpandedChange(
                                    false
                                )
                            }
                        )
                    } else {
                        // Headers are plain Text rather than menu items, so they cannot be clicked
                        // or selected, and they can never set a category as the forced tool.
                        Text(
                            text =
                                grp.headerTitle,
                            color =
                                textMuted,
                            style =
                                MaterialTheme
                                    .typography
                                    .labelSmall,
                            fontWeight =
                                FontWeight
                                    .SemiBold,
                            modifier =
                                Modifier
                                    .padding(
                                        horizontal =
                                            12.dp,
                                        vertical =
                                            4.dp
                                    )
                        )
                    }
                    // Each tool row highlights only when forcedToolName equals its name exactly.
                    // The 16 dp start padding nests tools under a category row, while tools under
                    // a plain header stay flush.
                    grp.tools.forEach { n ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    n,
                                    color = if (node.forcedToolName == n) seafoamBright else textMain,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.padding(start = if (grp.categoryId != null) 16.dp else 0.dp)
                                )
                            },
                            onClick = {
                                onToolSelected(
                                    n
                                )
                                onForcedToolExpandedChange(
                                    false
                                )
                            }
                        )
                    }
                }
        }
    }
}
