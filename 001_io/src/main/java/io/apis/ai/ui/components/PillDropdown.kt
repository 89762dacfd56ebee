/*
 * Draws a compact pill button that, when clicked, opens a focusable popup menu of string items
 * with an optional header row, a case-insensitive search box, a favorites section and markers for
 * models without tool-call support. PillDropdown owns the open/closed flag and the button's window
 * bounds, and hands the bounds to the popup positioner. PillMenu owns the search query and splits
 * the filtered items into favorites and the rest. DropdownRow renders one item and reports
 * selection and star clicks back up through callbacks. NoToolsBadge is the marker shown in rows
 * whose model can't do tool calls.
 */
package io.apis.ai.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import io.apis.ai.i18n.I18n
import io.apis.ai.ui.borderPrompt
import io.apis.ai.ui.dropdownHoverBg
import io.apis.ai.ui.dropdownHoverFg
import io.apis.ai.ui.modelNoTools
import io.apis.ai.ui.pillBg
import io.apis.ai.ui.pillBgHover
import io.apis.ai.ui.pillBorder
import io.apis.ai.ui.pillBorderHover
import io.apis.ai.ui.seafoamBright
import io.apis.ai.ui.textMain
import io.apis.ai.ui.textMuted

/**
 * Pill-style dropdown — a small button that opens a scrollable dropdown menu.
 *
 * The menu renders in a [Popup] positioned above the button.
 * The optional [header] slot is rendered above the searchable filter input.
 */
@Composable
fun PillDropdown(
    label: String,
    items: List<String>,
    current: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    header: (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit)? = null,
    searchable: Boolean = true,
    searchPlaceholder: String = I18n.strings["pill.search"],
    showNamespace: Boolean = false,
    emptyText: String = I18n.strings["pill.noModelsLoaded"],
    favoriteModels: List<String> = emptyList(),
    onToggleFavorite: (String) -> Unit = {},
    noToolsModels: Set<String> = emptySet(),
    selectedNoTools: Boolean = false,
) {
    // Set true by a button click and false by a selection or a dismiss request. PillMenu only
    // exists while this is true, so its remembered search query is dropped each time the popup
    // closes, and every reopening starts unfiltered.
    var expanded by remember { mutableStateOf(false) }
    // Latest window-space bounds of the button, refreshed by onGloballyPositioned on each layout
    // pass. It stays null until the first layout, and the popup positioner receives it as is.
    var anchorRect by remember { mutableStateOf<Rect?>(null) }
    // Fixed 8dp gap converted to whole pixels for the current density, e.g. 16px at a density of
    // 2.0, because the position provider is given pixels.
    val gapPx = with(LocalDensity.current) { 8.dp.roundToPx() }

    Box(modifier = modifier) {
        PillButton(
            label = label,
            onClick = { expanded = true },
            modifier = Modifier.onGloballyPositioned { anchorRect = it.boundsInWindow() },
            // Wrench on the pill itself when the currently active model
            // can't do tool calls.
            noTools = selectedNoTools,
        )

        if (expanded) {
            // Rebuilt only when the bounds or the gap change, so the popup follows the button if
            // it moves while open and otherwise keeps the same provider across recompositions.
            val positionProvider = remember(anchorRect, gapPx) {
                AboveAnchorPopupPositionProvider(anchorRect, gapPx)
            }
            // Focusable so the search field can take keyboard input; a dismiss request only clears
            // the flag and never calls onSelect.
            Popup(
                popupPositionProvider = positionProvider,
                onDismissRequest = { expanded = false },
                properties = PopupProperties(focusable = true),
            ) {
                // The wrapped onSelect runs the caller's callback first and then closes the popup,
                // while star toggles go straight to onToggleFavorite and leave the menu open.
                PillMenu(
                    items = items,
                    current = current,
                    onSelect = { selected ->
                        onSelect(selected)
                        expanded = false
                    },
                    header = header,
                    searchable = searchable,
                    searchPlaceholder = searchPlaceholder,
                    showNamespace = showNamespace,
                    emptyText = emptyText,
                    favoriteModels = favoriteModels,
                    onToggleFavorite = onToggleFavorite,
                    noToolsModels = noToolsModels,
                )
            }
        }
    }
}

@Composable
private fun PillButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    noTools: Boolean = false,
) {
    // One interaction source is shared by hoverable and clickable, so a single hover state drives
    // the background, border, label and arrow colors; indication is null, so clicks show no
    // ripple.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val shape = RoundedCornerShape(8.dp)
    val bg = if (hovered) pillBgHover else pillBg
    val border = if (hovered) pillBorderHover else pillBorder

    Surface(
        modifier = modifier
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        shape = shape,
        color = bg,
        border = BorderStroke(1.dp, border),
    ) {
        Row(
            modifier = Modifier.padding(start = 10.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The button sets no maximum width of its own, so the one-line ellipsis only takes
            // effect when the caller's modifier constrains the surrounding Box.
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
                color = if (hovered) dropdownHoverFg else textMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The wrench sits between the label and the arrow only when the caller reports that
            // the active model has no tool support, adding 4dp of spacing plus a 14dp icon to the
            // pill width.
            if (noTools) {
                Spacer(Modifier.width(4.dp))
                Icon(
                    Icons.Filled.Build,
                    contentDescription = I18n.strings["pill.noToolCallSupport"],
                    tint = modelNoTools,
                    modifier = Modifier.size(14.dp),
                )
            }
            Spacer(Modifier.width(2.dp))
            Icon(
                Icons.Filled.ArrowDropDown,
                contentDescription = null,
                tint = if (hovered) dropdownHoverFg else textMuted,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

@Composable
private fun PillMenu(
    items: List<String>,
    current: String?,
    onSelect: (String) -> Unit,
    header: (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit)?,
    searchable: Boolean,
    searchPlaceholder: String,
    showNamespace: Boolean,
    emptyText: String,
    favoriteModels: List<String>,
    onToggleFavorite: (String) -> Unit,
    noToolsModels: Set<String>,
) {
    // Holds the raw text as typed; trimming happens only when filtering, so the field keeps
    // showing any spaces the user entered.
    var query by remember { mutableStateOf("") }
    // Converted to a set for membership tests and rebuilt only when favoriteModels changes; its
    // order is not used anywhere below.
    val favorites = remember(favoriteModels) { favoriteModels.toSet() }
    val filtered = remember(items, query) {
        val q = query.trim()
        // A blank or whitespace-only query shows every item. Otherwise a trimmed, case-insensitive
        // substring match keeps the items' original order, e.g. query " LLAMA " on ["org/Llama-3",
        // "qwen"] keeps only "org/Llama-3".
        if (q.isEmpty()) items else items.filter { it.contains(q, ignoreCase = true) }
    }
    // Matching favorites get their own section above the remaining matches.
    val favoriteItems = remember(filtered, favorites) { filtered.filter { it in favorites } }
    // Together with favoriteItems this partitions filtered, so each item lands in exactly one
    // section. The favorites section follows the order of items, not the order of favoriteModels.
    val restItems = remember(filtered, favorites) { filtered.filter { it !in favorites } }

    val shape = RoundedCornerShape(10.dp)
    // The menu width follows its content between 220dp and 380dp, and the list below is capped at
    // 300dp tall and scrolls past that.
    Surface(
        modifier = Modifier.widthIn(min = 220.dp, max = 380.dp),
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceContainer,
        border = BorderStroke(1.dp, borderPrompt),
        shadowElevation = 12.dp,
    ) {
        Column {
            // Optional header slot.
            if (header != null) {
                // The header lambda runs in RowScope, so callers can lay out its children
                // horizontally with weight or alignment; it sits above the search field and the
                // divider.
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp, top = 4.dp, bottom = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) { header() }
            }
            // When searching is off the query stays empty, so filtered is always the full items
            // list.
            if (searchable) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                        .heightIn(min = 34.dp),
                    singleLine = true,
                    placeholder = { Text(searchPlaceholder, style = MaterialTheme.typography.bodySmall) },
                    textStyle = MaterialTheme.typography.bodySmall,
                    colors = androidx.compose.material3.OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = seafoamBright,
                        unfocusedBorderColor = borderPrompt,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                    ),
                )
            }
            HorizontalDivider(modifier = Modifier.padding(horizontal = 4.dp), color = borderPrompt)
            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp),
                contentPadding = PaddingValues(vertical = 4.dp),
            ) {
                // The same text shows whether items itself is empty or the query matched nothing.
                if (filtered.isEmpty()) {
                    item(key = "empty") {
                        Text(
                            emptyText,
                            color = textMuted,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        )
                    }
                } else {
                    // Favorites section — only rendered when at least one
                    // favorite matches the query.
                    if (favoriteItems.isNotEmpty()) {
                        item(key = "fav-header") {
                            androidx.compose.foundation.layout.Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.Star,
                                    contentDescription = null,
                                    modifier = Modifier.size(14.dp),
                                    tint = seafoamBright,
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    I18n.strings["pill.favorites"],
                                    color = seafoamBright,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                        // Favorite rows get a "fav-" key prefix, so they never share a key with
                        // rest rows. Items must still be distinct strings, because each string
                        // becomes a lazy-list key.
                        items(favoriteItems, key = { "fav-$it" }) { item ->
                            DropdownRow(
                                item = item,
                                selected = item == current,
                                showNamespace = showNamespace,
                                onClick = { onSelect(item) },
                                isFavorite = true,
                                noTools = item in noToolsModels,
                                onToggleFavorite = { onToggleFavorite(item) },
                            )
                        }
                        // The divider appears only when both sections have rows, so a query that
                        // matches only favorites shows no trailing rule.
                        if (restItems.isNotEmpty()) {
                            item(key = "fav-divider") {
                                HorizontalDivider(
                                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                                    color = borderPrompt,
                                )
                            }
                        }
                    }
                    // Rest rows keep the default isFavorite of false, so their star is outlined.
                    // onToggleFavorite is always passed here, so every row shows the star button.
                    items(restItems, key = { it }) { item ->
                        DropdownRow(
                            item = item,
                            selected = item == current,
                            showNamespace = showNamespace,
                            onClick = { onSelect(item) },
                            noTools = item in noToolsModels,
                            onToggleFavorite = { onToggleFavorite(item) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun DropdownRow(
    item: String,
    selected: Boolean,
    showNamespace: Boolean,
    onClick: () -> Unit,
    isFavorite: Boolean = false,
    noTools: Boolean = false,
    onToggleFavorite: (() -> Unit)? = null,
) {
    // Each row has its own hover state, which paints dropdownHoverBg behind the row and switches
    // its name to the hover foreground.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()

    // With showNamespace, split "namespace/name" at the last '/': the bare
    // name is the main line and the namespace goes below it.
    val displayName: String
    val namespace: String?
    if (showNamespace) {
        /**
         * The split happens at the last slash, so "org/team/model" shows "model" with "org/team"
         * below it. The slash > 0 test rejects a leading slash, so "/model" is shown whole with no
         * namespace line.
         */
        val slash = item.lastIndexOf('/')
        if (slash > 0) {
            namespace = item.substring(0, slash)
            displayName = item.substring(slash + 1)
        } else {
            namespace = null
            displayName = item
        }
    } else {
        namespace = null
        displayName = item
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .background(if (hovered) dropdownHoverBg else Color.Transparent)
            .padding(horizontal = 14.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the name column the leftover width, so the badge, check and star stay at
        // the right edge and long names are cut with an ellipsis instead of pushing them out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = displayName,
                style = MaterialTheme.typography.labelLarge,
                color = if (selected || hovered) dropdownHoverFg else textMain,
                fontWeight = if (selected) androidx.compose.ui.text.font.FontWeight.SemiBold else androidx.compose.ui.text.font.FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (namespace != null) {
                Text(
                    text = namespace,
                    style = MaterialTheme.typography.labelSmall,
                    color = textMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Trailing markers appear in a fixed order: no-tools badge, selection check, then star.
        // The badge and the check each get 6dp of spacing before them, and the star's 28dp button
        // supplies its own space around the 16dp icon.
        if (noTools) {
            Spacer(Modifier.width(6.dp))
            NoToolsBadge()
        }
        if (selected) {
            Spacer(Modifier.width(6.dp))
            Icon(
                Icons.Filled.Check,
                contentDescription = null,
                tint = dropdownHoverFg,
                modifier = Modifier.size(16.dp),
            )
        }
        // Star toggle. Filled star = favorite, outlined = not. Click
        // is swallowed so it doesn't bubble up to the row's onClick
        // (which would also select the model on top of marking it).
        if (onToggleFavorite != null) {
            IconButton(
                onClick = onToggleFavorite,
                modifier = Modifier.size(28.dp),
            ) {
                // Glyph, tint and spoken description all switch on isFavorite, so screen readers
                // announce the action the click will take.
                Icon(
                    imageVector = if (isFavorite) Icons.Filled.Star else Icons.Outlined.StarBorder,
                    contentDescription = if (isFavorite)
                        I18n.strings["pill.removeFromFavorites"] else I18n.strings["pill.addToFavorites"],
                    tint = if (isFavorite) seafoamBright else textMuted,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
    }
}

/**
 * Small "no tool calls" pill with a wrench glyph + caption, marking
 * models that can't drive the tool-call loop.
 */
@Composable
fun NoToolsBadge() {
    val shape = RoundedCornerShape(4.dp)
    Surface(
        shape = shape,
        color = modelNoTools.copy(alpha = 0.12f),
        border = BorderStroke(1.dp, modelNoTools.copy(alpha = 0.45f)),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 0.dp),
        ) {
            Icon(
                Icons.Filled.Build,
                contentDescription = I18n.strings["pill.noToolCallSupport"],
                tint = modelNoTools,
                modifier = Modifier.size(11.dp),
            )
            Spacer(Modifier.width(3.dp))
            // The 9sp text with an 11sp line height matches the 11dp wrench and the zero vertical
            // padding, keeping the badge short. With soft wrapping off, one line and an ellipsis,
            // the caption never wraps in a narrow row.
            Text(
                I18n.strings["pill.noTools"],
                color = modelNoTools,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp, lineHeight = 11.sp),
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
