/*
 * Holds a fully resolved app palette and turns it into a Material 3 ColorScheme. Callers build a
 * ThemeColors with every entry filled, then call toColorScheme with a flag saying whether the
 * palette is dark.
 */
package io.apis.ai.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Resolved palette — every entry is a concrete `Color`.
 */
data class ThemeColors(
    val bgMain: Color,
    val bgSurface: Color,
    val bgPrompt: Color,
    val borderPrompt: Color,
    val accent: Color,
    val accentBright: Color,
    val accentSoft: Color,
    val textMain: Color,
    val textMuted: Color,
    val pillBg: Color,
    val pillBorder: Color,
    val pillBgHover: Color,
    val pillBorderHover: Color,
    val dropdownHoverBg: Color,
    val dropdownHoverFg: Color,
    val modelNoTools: Color,
    val surfaceContainerLow: Color,
    val surfaceContainerHigh: Color,
    val surfaceContainerHighest: Color,
    val onAccent: Color,
    val error: Color,
    val onError: Color,
) {
    /**
     * Maps the palette onto a Material 3 scheme; roles not set here keep
     * the defaults of the base dark or light scheme.
     */
    fun toColorScheme(isDark: Boolean): ColorScheme {
        // isDark decides only the fallback values: every role assigned below comes from this
        // palette either way, so a wrong flag leaves just the unset roles, such as tertiary, from
        // the other theme.
        val base = if (isDark) darkColorScheme() else lightColorScheme()
        // Several roles share one entry: accentSoft fills both container roles, borderPrompt both
        // outlines, bgPrompt both surfaceVariant and surfaceContainer, and bgMain feeds
        // background, surfaceDim and surfaceContainerLowest, so changing one entry shifts all of
        // them.
        return base.copy(
            primary = accent,
            onPrimary = onAccent,
            primaryContainer = accentSoft,
            onPrimaryContainer = accentBright,

            secondary = accentBright,
            onSecondary = onAccent,
            secondaryContainer = accentSoft,
            onSecondaryContainer = accentBright,

            background = bgMain,
            onBackground = textMain,
            surface = bgSurface,
            onSurface = textMain,
            surfaceVariant = bgPrompt,
            onSurfaceVariant = textMuted,

            error = error,
            onError = onError,

            outline = borderPrompt,
            outlineVariant = borderPrompt,

            surfaceBright = bgSurface,
            surfaceDim = bgMain,
            surfaceContainer = bgPrompt,
            surfaceContainerHigh = surfaceContainerHigh,
            surfaceContainerHighest = surfaceContainerHighest,
            surfaceContainerLow = surfaceContainerLow,
            surfaceContainerLowest = bgMain,
        )
    }
}
