/*
 * Serializable task states, each paired with a fixed German display label.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

@Serializable
enum class TaskStatus(val label: String) {
    PENDING("Offen"),
    IN_PROGRESS("In Arbeit"),
    COMPLETED("Erledigt"),
    CANCELLED("Verworfen"),
}
