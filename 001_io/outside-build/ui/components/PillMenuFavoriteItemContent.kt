/*
 * Renders one entry of a lazy list of model names as a DropdownRow. The entry is marked current
 * when it equals current, and it is flagged when it is in noToolsModels. The select and
 * toggle-favorite callbacks are bound to the item and kept in remembered slots, and they are
 * rebuilt only when the callback or the item changes. The body is skipped when the changed flags
 * record both the item scope and the index as unchanged.
 */
package io.apis.ai.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Item content of the first `items(...)` list in PillMenu: renders one
// DropdownRow per model and caches its select / toggle-favorite callbacks.
class PillMenuFavoriteItemContent(
    private val items: List<String>,
    private val current: String,
    private val noToolsModels: Set<String>,
    private val showNamespace: Boolean,
    private val onSelect: (String) -> Unit,
    private val onToggleFavorite: (String) -> Unit,
) : (androidx.compose.foundation.lazy.LazyItemScope, Int, androidx.compose.runtime.Composer, Int) -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(
        it: androidx.compose.foundation.lazy.LazyItemScope,
        index: Int,
        composer: androidx.compose.runtime.Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // changed packs flags for each parameter, bits 1–2 for it and bits 4–5 for index. The
        // lower bit of a pair means same and the upper bit means changed, and a zero pair means
        // unknown, so the composer is asked below.
        var changed = changed
        if (changed and 0b0110 == 0) {
            changed = changed or if (composer.changed(it)) 0b0100 else 0b0010
        }
        if (changed and 0b00110000 == 0) {
            changed = changed or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // The body runs unless the masked flags equal 0b10010010, a pattern that has both it and
        // index recorded as same. In that case skipToGroupEnd keeps the earlier output.
        if (composer.shouldExecute(changed and 0b10010011 != 0b10010010, changed and 0b1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Throws IndexOutOfBoundsException for an index outside items.
            val item = items[index]
            val changed1 = changed and 0b1110
            composer.startReplaceGroup(-1308564208)
            sourceInformation(composer, "CN(item)*281@11761L18,280@11691L26,274@11343L467:PillDropdown.kt#lvhyg9")
            val isCurrent = item == current
            val hasNoTools = item in noToolsModels
            sourceInformationMarkerStart(composer, -319293486, "CC(remember):PillDropdown.kt#9igjgp")
            // changed1 keeps bits 1–3 only, so changed1 and 0b01110000 is 0. Then 0 xor 0b00110000
            // = 48 > 32, so the check always reaches composer.changed(item).
            val selectInvalid = composer.changed(onSelect) or
                (changed1 and 0b01110000 xor 0b00110000 > 0b00100000 && composer.changed(item) ||
                    changed1 and 0b00110000 == 0b00100000)
            val selectCached = composer.rememberedValue()
            // The cached action is reused only when nothing is invalid and the slot was filled
            // before. Composer.Empty marks a slot that was never written.
            val selectAction =
                (if (!selectInvalid && selectCached !== Composer.Empty) {
                    selectCached
                } else {
                    PillMenuSelectAction(onSelect, item).also { composer.updateRememberedValue(it) }
                }) as () -> Unit
            sourceInformationMarkerEnd(composer)
            // Remembered values are read by position in the group, so this slot must stay after
            // the select slot.
            sourceInformationMarkerStart(composer, -319295718, "CC(remember):PillDropdown.kt#9igjgp")
            val toggleInvalid = composer.changed(onToggleFavorite) or
                (changed1 and 0b01110000 xor 0b00110000 > 0b00100000 && composer.changed(item) ||
                    changed1 and 0b00110000 == 0b00100000)
            val toggleCached = composer.rememberedValue()
            val toggleFavoriteAction =
                (if (!toggleInvalid && toggleCached !== Composer.Empty) {
                    toggleCached
                } else {
                    PillMenuToggleFavoriteAction(onToggleFavorite, item).also { composer.updateRememberedValue(it) }
                }) as () -> Unit
            sourceInformationMarkerEnd(composer)
            // changed1 shr 3 leaves at most bit 0, which the 0xe mask clears, so the flags passed
            // equal 0x6000.
            DropdownRow(
                item,
                isCurrent,
                showNamespace,
                selectAction,
                true,
                hasNoTools,
                toggleFavoriteAction,
                composer,
                0x6000 or (0xe and (changed1 shr 3)),
                0,
            )
            // Closes the replace group opened before the item lookup; each start must pair with an
            // end.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
