/*
 * Renders one model name from a lazy list as a DropdownRow, working out whether it is the current
 * model and whether it belongs to noToolsModels. Its select and toggle-favorite actions bind the
 * matching callback to the item. They live in remembered slots and are replaced only when that
 * callback or the item differs. When both lazy-item parameters are known to be unchanged, the body
 * is skipped.
 */
package io.apis.ai.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Item content of the second `items(...)` list in PillMenu. Same as the
// first list's content, but passes `false` as DropdownRow's fifth argument.
class PillMenuRestItemContent(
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
        // Bits 1–2 of changed describe it and bits 4–5 describe index, where the lower bit of a
        // pair means same and the upper bit means changed. When a pair is still 0,
        // composer.changed decides it.
        var changed = changed
        if (changed and 0b0110 == 0) {
            changed = changed or if (composer.changed(it)) 0b0100 else 0b0010
        }
        if (changed and 0b00110000 == 0) {
            changed = changed or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // Only the pattern 0b10010010 under the mask, with both parameters recorded as same, skips
        // the body. skipToGroupEnd then leaves the previous output in place.
        if (composer.shouldExecute(changed and 0b10010011 != 0b10010010, changed and 0b1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // An index outside items throws IndexOutOfBoundsException.
            val item = items[index]
            val changed1 = changed and 0b1110
            composer.startReplaceGroup(-1136120822)
            sourceInformation(composer, "CN(item)*298@12638L18,297@12572L26,291@12247L436:PillDropdown.kt#lvhyg9")
            val isCurrent = item == current
            val hasNoTools = item in noToolsModels
            sourceInformationMarkerStart(composer, -175184297, "CC(remember):PillDropdown.kt#9igjgp")
            // Since changed1 holds only bits 1–3, the mask with 0b01110000 gives 0. 0 xor
            // 0b00110000 = 48 is above 32, so composer.changed(item) is always checked.
            val selectInvalid = composer.changed(onSelect) or
                (changed1 and 0b01110000 xor 0b00110000 > 0b00100000 && composer.changed(item) ||
                    changed1 and 0b00110000 == 0b00100000)
            val selectCached = composer.rememberedValue()
            // The stored action is taken only when nothing is invalid and the slot is no longer
            // Composer.Empty; otherwise a new action is built and written back.
            val selectAction =
                (if (!selectInvalid && selectCached !== Composer.Empty) {
                    selectCached
                } else {
                    PillMenuRestSelectAction(onSelect, item).also { composer.updateRememberedValue(it) }
                }) as () -> Unit
            sourceInformationMarkerEnd(composer)
            // Slots are matched by their order within the group, so the toggle slot has to follow
            // the select slot every time.
            sourceInformationMarkerStart(composer, -175186401, "CC(remember):PillDropdown.kt#9igjgp")
            val toggleInvalid = composer.changed(onToggleFavorite) or
                (changed1 and 0b01110000 xor 0b00110000 > 0b00100000 && composer.changed(item) ||
                    changed1 and 0b00110000 == 0b00100000)
            val toggleCached = composer.rememberedValue()
            val toggleFavoriteAction =
                (if (!toggleInvalid && toggleCached !== Composer.Empty) {
                    toggleCached
                } else {
                    PillMenuRestToggleFavoriteAction(onToggleFavorite, item).also { composer.updateRememberedValue(it) }
                }) as () -> Unit
            sourceInformationMarkerEnd(composer)
            // Shifting changed1 right by 3 leaves at most bit 0, and the 0xe mask clears it, so
            // 0x6000 is passed.
            DropdownRow(
                item,
                isCurrent,
                showNamespace,
                selectAction,
                false,
                hasNoTools,
                toggleFavoriteAction,
                composer,
                0x6000 or (0xe and (changed1 shr 3)),
                0,
            )
            // Ends the replace group started before the lookup; starts and ends must stay paired.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
