/*
 * Serializable theme identifiers, each carrying a fixed display label kept in the enum itself
 * rather than looked up through I18n.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

@Serializable
enum class ThemeId(val label: String) {
    SEAFOAM("Seafoam"),
    OCEAN("Ocean"),
    SUNSET("Sunset"),
    FOREST("Forest"),
    BERRY("Berry"),
    MONOCHROME("Monochrome"),
    LAVENDER("Lavender"),
    MIDNIGHT("Midnight"),
    SAKURA("Sakura"),
    GOLD("Gold"),
}
