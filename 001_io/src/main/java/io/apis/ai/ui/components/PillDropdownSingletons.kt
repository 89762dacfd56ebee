/*
 * Holds three composable lambdas as values of a singleton, so callers pass the same lambda
 * instance each time instead of building a new one. The header and divider take a LazyItemScope
 * receiver, so they can be handed straight to a lazy list's item call. The badge takes no receiver
 * and fits any composable layout. Strings come from I18n.strings when a lambda runs, and colors
 * from the ui package constants.
 */
package io.apis.ai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.apis.ai.i18n.I18n
import io.apis.ai.ui.borderPrompt
import io.apis.ai.ui.modelNoTools
import io.apis.ai.ui.seafoamBright

/**
 * Shared composable content for the pill dropdown: the favorites header,
 * the section divider and the "no tool calls" badge.
 */
object PillDropdownSingletons {
    /**
     * The label is read from I18n.strings during composition, so it shows whatever the map holds
     * at that moment.
     */
    internal val favoritesHeader: @Composable LazyItemScope.() -> Unit = {
                        Text(
                            text = I18n.strings["pill.favorites"],
                            style =
                                MaterialTheme.typography.labelMedium,
                            color = seafoamBright,
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)
                        )
                    }
    /**
     * Only padding and color are set, so thickness stays at the Material3 default.
     */
    internal val sectionDivider: @Composable LazyItemScope.() -> Unit = {
                                        HorizontalDivider(
                                            modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                                            color = borderPrompt
                                        )
                                    }
    /**
     * Unlike the other two, this has no LazyItemScope receiver, so it can sit inside a row of an
     * item rather than be an item itself.
     */
    internal val noToolsBadge: @Composable () -> Unit = {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start,
                                modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)
                            ) {
                                // The localized content description is what accessibility services
                                // announce, while the visible label stays short.
                                Icon(
                                    Icons.Filled.Build, contentDescription = I18n.strings["pill.noToolCalls"],
                                    modifier = Modifier.size(12.dp), tint = modelNoTools
                                )
                                // Keeps a 2 dp gap between the 12 dp icon and the label.
                                Spacer(modifier = Modifier.width(2.dp))
                                // The label is a fixed literal, not taken from I18n, and maxLines
                                // = 1 keeps it on one line.
                                Text(
                                    "oT", style = MaterialTheme.typography.labelSmall,
                                    color = modelNoTools, maxLines = 1
                                )
                            }
                        }
}
