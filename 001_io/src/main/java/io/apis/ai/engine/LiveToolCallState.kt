package io.apis.ai.engine

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/** Observable Compose state of a tool call that is still being filled in. */
class LiveToolCallState(
    val id: String,
    name: String,
) {
    /**
     * Each property is separate snapshot state, so a change to one recomposes only the readers of
     * that property.
     */
    var name by androidx.compose.runtime.mutableStateOf(name)
    var argumentsJson by androidx.compose.runtime.mutableStateOf("")
    /**
     * Stays null until a result arrives.
     */
    var result: String? by androidx.compose.runtime.mutableStateOf(null)
    var isError by androidx.compose.runtime.mutableStateOf(false)
}
