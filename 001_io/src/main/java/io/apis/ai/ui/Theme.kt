/*
 * Turns AppSettings into a palette and installs it for a Compose tree. ApisTheme picks a
 * ThemeColors through themeColors, which switches on mode to a per-theme table of eight base
 * colors, and buildThemeColors derives the rest from them: translucent accents, pill overlays,
 * blended surface containers and contrast colors. ApisTheme hands the palette both to
 * MaterialTheme, via toColorScheme, and to LocalThemeColors, and it overrides LocalDensity so the
 * user font scale reaches all text below it. The top-level Color getters read LocalThemeColors, so
 * they follow the settings only when called inside ApisTheme and otherwise fall back to the
 * default dark palette.
 */
package io.apis.ai.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

import io.apis.ai.model.AppSettings
import io.apis.ai.model.ThemeId
import io.apis.ai.model.ThemeMode

/**
 * Being a static local, a change of palette recomposes the whole provided subtree rather than
 * tracking individual readers. The default lambda runs only for readers with no ApisTheme above
 * them.
 */
val LocalThemeColors = staticCompositionLocalOf { defaultDarkThemeColors() }

@Composable fun currentThemeColors(): ThemeColors = LocalThemeColors.current

@Composable
fun ApisTheme(settings: AppSettings = AppSettings(), content: @Composable () -> Unit) {
    val colors = themeColors(settings.themeId, settings.themeMode)
    // The dark flag here comes from the mode setting, while buildThemeColors decides overlay and
    // error colors from bgMain luminance instead.
    val isDark = settings.themeMode == ThemeMode.DARK
    val scale = settings.fontScale
    val baseDensity = androidx.compose.ui.platform.LocalDensity.current
    // Keyed on both inputs, so a new Density is built only when the base density or the scale
    // changes. Pixel density is kept and the font scale is replaced, not multiplied: with a system
    // scale of 1.3 and a setting of 1.0, sp text renders at 1.0.
    val scaledDensity = remember(baseDensity, scale) {
        androidx.compose.ui.unit.Density(baseDensity.density, fontScale = scale)
    }
    // MaterialTheme sits outside the provider, so Material components and code reading
    // LocalThemeColors both get colors from the same palette.
    MaterialTheme(colorScheme = colors.toColorScheme(isDark)) {
        CompositionLocalProvider(
            LocalThemeColors provides colors,
            androidx.compose.ui.platform.LocalDensity provides scaledDensity,
        ) { content() }
    }
}

/**
 * Builds the name from the enum constant, so OCEAN gives "logo-ocean.svg". Renaming a constant
 * changes the file name that is looked up.
 */
fun logoResourceFor(themeId: ThemeId): String =
    "logo-${themeId.name.lowercase()}.svg"

/**
 * This is an exhaustive when with no else branch, so adding a ThemeMode will not compile until it
 * is handled here.
 */
fun themeColors(themeId: ThemeId, mode: ThemeMode): ThemeColors = when (mode) {
    ThemeMode.DARK -> darkThemeColors(themeId)
    ThemeMode.LIGHT -> lightThemeColors(themeId)
}

/**
 * Arguments follow buildThemeColors' order: bgMain, bgSurface, bgPrompt, borderPrompt, accent,
 * accentBright, textMain, textMuted. None of these entries passes modelNoTools, so they all use
 * its default. Adding a ThemeId needs an entry here and in lightThemeColors, or the when stops
 * compiling.
 */
private fun darkThemeColors(themeId: ThemeId): ThemeColors = when (themeId) {
    ThemeId.SEAFOAM -> buildThemeColors(Color(0xFF0F171C), Color(0xFF16222A), Color(0xFF1E2D37), Color(0xFF2C3E4C), Color(0xFF2DD4BF),
        Color(0xFF5EEAD4), Color(0xFFECFDF5), Color(0xFF94A3B8))
    ThemeId.OCEAN -> buildThemeColors(Color(0xFF0B1120), Color(0xFF111827), Color(0xFF1A2436), Color(0xFF253553), Color(0xFF38BDF8),
        Color(0xFF7DD3FC), Color(0xFFF0F9FF), Color(0xFF94A3B8))
    ThemeId.SUNSET -> buildThemeColors(Color(0xFF1C1412), Color(0xFF2A1F1C), Color(0xFF3B2C27), Color(0xFF513E37), Color(0xFFFB923C),
        Color(0xFFFDBA74), Color(0xFFFFF7ED), Color(0xFFC29F8F))
    ThemeId.FOREST -> buildThemeColors(Color(0xFF0D1512), Color(0xFF15251E), Color(0xFF1E342B), Color(0xFF2C4A3D), Color(0xFF4ADE80),
        Color(0xFF86EFAC), Color(0xFFF0FDF4), Color(0xFF86A893))
    ThemeId.BERRY -> buildThemeColors(Color(0xFF18101A), Color(0xFF261627), Color(0xFF361E37), Color(0xFF4C2B4D), Color(0xFFE879F9),
        Color(0xFFF0ABFC), Color(0xFFFDF4FF), Color(0xFFC49FC6))
    ThemeId.MONOCHROME -> buildThemeColors(Color(0xFF111111), Color(0xFF1A1A1A), Color(0xFF262626), Color(0xFF404040), Color(0xFFA3A3A3),
        Color(0xFFD4D4D4), Color(0xFFFAFAFA), Color(0xFFA3A3A3))
    ThemeId.LAVENDER -> buildThemeColors(Color(0xFF161528), Color(0xFF1E1D3A), Color(0xFF2A284E), Color(0xFF3F3C6B), Color(0xFFA78BFA),
        Color(0xFFC4B5FD), Color(0xFFF5F3FF), Color(0xFFA5A3C4))
    ThemeId.MIDNIGHT -> buildThemeColors(Color(0xFF0B0F19), Color(0xFF131B2E), Color(0xFF1C2742), Color(0xFF283555), Color(0xFF818CF8),
        Color(0xFFA5B4FC), Color(0xFFEEF2FF), Color(0xFF94A3B8))
    ThemeId.SAKURA -> buildThemeColors(Color(0xFF1C1216), Color(0xFF2A1B21), Color(0xFF3B272F), Color(0xFF523741), Color(0xFFFB7185),
        Color(0xFFFDA4AF), Color(0xFFFFF1F2), Color(0xFFCFA9B0))
    ThemeId.GOLD -> buildThemeColors(Color(0xFF18140D), Color(0xFF272214), Color(0xFF3A311B), Color(0xFF52462A), Color(0xFFFACC15),
        Color(0xFFFDE047), Color(0xFFFEFCE8), Color(0xFFC4B58A))
}

/**
 * Same argument order as the dark table. Here bgSurface is pure white in each entry, so the
 * luminance test in buildThemeColors takes the light branch for all of them.
 */
private fun lightThemeColors(themeId: ThemeId): ThemeColors = when (themeId) {
    ThemeId.SEAFOAM -> buildThemeColors(Color(0xFFF0F4F4), Color(0xFFFFFFFF), Color(0xFFE8EDEF), Color(0xFFD1D9DE), Color(0xFF0D9488),
        Color(0xFF14B8A6), Color(0xFF0F172A), Color(0xFF64748B))
    ThemeId.OCEAN -> buildThemeColors(Color(0xFFF0F7FF), Color(0xFFFFFFFF), Color(0xFFE0F2FE), Color(0xFFBDD9F0), Color(0xFF0284C7),
        Color(0xFF0EA5E9), Color(0xFF0F172A), Color(0xFF64748B))
    ThemeId.SUNSET -> buildThemeColors(Color(0xFFFFF7ED), Color(0xFFFFFFFF), Color(0xFFFFEDD5), Color(0xFFFED7AA), Color(0xFFEA580C),
        Color(0xFFF97316), Color(0xFF431407), Color(0xFF9A3412))
    ThemeId.FOREST -> buildThemeColors(Color(0xFFF0FDF4), Color(0xFFFFFFFF), Color(0xFFDCFCE7), Color(0xFFBBF7D0), Color(0xFF16A34A),
        Color(0xFF22C55E), Color(0xFF052E16), Color(0xFF166534))
    ThemeId.BERRY -> buildThemeColors(Color(0xFFFAF5FF), Color(0xFFFFFFFF), Color(0xFFF3E8FF), Color(0xFFE9D5FF), Color(0xFF9333EA),
        Color(0xFFA855F7), Color(0xFF3B0764), Color(0xFF7E22CE))
    ThemeId.MONOCHROME -> buildThemeColors(Color(0xFFFAFAFA), Color(0xFFFFFFFF), Color(0xFFF5F5F5), Color(0xFFE5E5E5), Color(0xFF525252),
        Color(0xFF404040), Color(0xFF171717), Color(0xFF737373))
    ThemeId.LAVENDER -> buildThemeColors(Color(0xFFF5F3FF), Color(0xFFFFFFFF), Color(0xFFEDE9FE), Color(0xFFDDD6FE), Color(0xFF7C3AED),
        Color(0xFF8B5CF6), Color(0xFF2E1065), Color(0xFF6D28D9))
    ThemeId.MIDNIGHT -> buildThemeColors(Color(0xFFEEF2FF), Color(0xFFFFFFFF), Color(0xFFE0E7FF), Color(0xFFC7D2FE), Color(0xFF4F46E5),
        Color(0xFF6366F1), Color(0xFF1E1B4B), Color(0xFF4338CA))
    ThemeId.SAKURA -> buildThemeColors(Color(0xFFFFF1F2), Color(0xFFFFFFFF), Color(0xFFFFE4E6), Color(0xFFFECDD3), Color(0xFFE11D48),
        Color(0xFFF43F5E), Color(0xFF881337), Color(0xFFBE123C))
    ThemeId.GOLD -> buildThemeColors(Color(0xFFFEFCE8), Color(0xFFFFFFFF), Color(0xFFFEF9C3), Color(0xFFFEF08A), Color(0xFFCA8A04),
        Color(0xFFEAB308), Color(0xFF422006), Color(0xFFA16207))
}

/**
 * Callers supply only base colors. Everything else in ThemeColors is computed from them, so one
 * table row fully defines a theme.
 */
private fun buildThemeColors(
    bgMain: Color,
    bgSurface: Color,
    bgPrompt: Color,
    borderPrompt: Color,
    accent: Color,
    accentBright: Color,
    textMain: Color,
    textMuted: Color,
    modelNoTools: Color = Color(0xFFFBBF24),
): ThemeColors {
    // Dark palettes get light pill overlays, light palettes dark ones
    val isDark = bgMain.luminance() < 0.5f
    val pillBase = if (isDark) Color.White else Color.Black
    // Uses the same luminance flag as the pill overlays, so each palette's error color follows its
    // background rather than the requested mode.
    val error = if (isDark) Color(0xFFFF8A8A) else Color(0xFFDC2626)
    // The surface containers are blends that step from bgMain toward bgPrompt. Low is 30% of the
    // way from bgMain to bgSurface, so a channel of 0.0 against 1.0 gives 0.3. High and highest
    // sit 50% and 80% of the way from bgSurface to bgPrompt. The onAccent and onError colors are
    // black when their base luminance is above 0.5 and white otherwise.
    return ThemeColors(
        bgMain = bgMain,
        bgSurface = bgSurface,
        bgPrompt = bgPrompt,
        borderPrompt = borderPrompt,
        accent = accent,
        accentBright = accentBright,
        accentSoft = accent.copy(alpha = 0.12f),
        textMain = textMain,
        textMuted = textMuted,
        pillBg = pillBase.copy(alpha = 0.04f),
        pillBorder = pillBase.copy(alpha = 0.08f),
        pillBgHover = accent.copy(alpha = 0.10f),
        pillBorderHover = accent.copy(alpha = 0.30f),
        dropdownHoverBg = accent.copy(alpha = 0.15f),
        dropdownHoverFg = accentBright,
        modelNoTools = modelNoTools,
        surfaceContainerLow = blend(bgMain, bgSurface, 0.3f),
        surfaceContainerHigh = blend(bgSurface, bgPrompt, 0.5f),
        surfaceContainerHighest = blend(bgSurface, bgPrompt, 0.8f),
        onAccent = if (accent.luminance() > 0.5f) Color.Black else Color.White,
        error = error,
        onError = if (error.luminance() > 0.5f) Color.Black else Color.White,
    )
}

/**
 * Backs the LocalThemeColors default, so the fallback palette is the dark SUNSET row.
 */
private fun defaultDarkThemeColors(): ThemeColors = darkThemeColors(ThemeId.SUNSET)

/**
 * Each getter reads the palette at the call site, so it must be read during composition below
 * ApisTheme to reflect the user's theme.
 */
val bgMain: Color @Composable get() = currentThemeColors().bgMain
val bgSurface: Color @Composable get() = currentThemeColors().bgSurface
val bgPrompt: Color @Composable get() = currentThemeColors().bgPrompt
val borderPrompt: Color @Composable get() = currentThemeColors().borderPrompt
/**
 * These three getters return the accent fields of whatever theme is active, not a fixed color.
 */
val seafoam: Color @Composable get() = currentThemeColors().accent
val seafoamBright: Color @Composable get() = currentThemeColors().accentBright
val seafoamSoft: Color @Composable get() = currentThemeColors().accentSoft
val textMain: Color @Composable get() = currentThemeColors().textMain
/**
 * Both textSecondary and textMuted return the same textMuted field.
 */
val textSecondary: Color @Composable get() = currentThemeColors().textMuted
val textMuted: Color @Composable get() = currentThemeColors().textMuted
val pillBg: Color @Composable get() = currentThemeColors().pillBg
val pillBorder: Color @Composable get() = currentThemeColors().pillBorder
val pillBgHover: Color @Composable get() = currentThemeColors().pillBgHover
val pillBorderHover: Color @Composable get() = currentThemeColors().pillBorderHover
val dropdownHoverBg: Color @Composable get() = currentThemeColors().dropdownHoverBg
val dropdownHoverFg: Color @Composable get() = currentThemeColors().dropdownHoverFg
val modelNoTools: Color @Composable get() = currentThemeColors().modelNoTools

// Linear interpolation of every channel from a (ratio 0) to b (ratio 1)
private fun blend(a: Color, b: Color, ratio: Float): Color = Color(
    red = a.red * (1 - ratio) + b.red * ratio,
    green = a.green * (1 - ratio) + b.green * ratio,
    blue = a.blue * (1 - ratio) + b.blue * ratio,
    alpha = a.alpha * (1 - ratio) + b.alpha * ratio,
)
