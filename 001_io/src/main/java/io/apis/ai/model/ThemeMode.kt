/*
 * Serializable dark/light theme mode whose label is looked up through I18n.
 */
package io.apis.ai.model

import io.apis.ai.i18n.I18n
import kotlinx.serialization.Serializable

@Serializable
enum class ThemeMode {
    DARK, LIGHT;

    /**
     * Computed on each read and never cached.
     */
    val label: String get() = when (this) {
        DARK -> I18n.strings["settings.themeModeDark"]
        LIGHT -> I18n.strings["settings.themeModeLight"]
    }
}
