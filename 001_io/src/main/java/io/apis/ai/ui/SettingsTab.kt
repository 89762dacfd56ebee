/*
 * Declares the settings tabs in display order; each looks up its caption under a fixed
 * I18n.strings key on every access.
 */
package io.apis.ai.ui

import io.apis.ai.i18n.I18n

enum class SettingsTab {
    APPEARANCE, PROVIDERS, SYSTEM, PARAMS;

    val label: String get() = when (this) {
        APPEARANCE -> I18n.strings["settings.tabAppearance"]
        PROVIDERS -> I18n.strings["settings.tabProviders"]
        SYSTEM -> I18n.strings["settings.tabSystem"]
        PARAMS -> I18n.strings["settings.tabParams"]
    }
}
