/*
 * Holds the assistant reply being streamed, with Compose state for text, thinking and tool calls,
 * so the UI redraws as each delta arrives.
 */
package io.apis.ai.engine

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

class LiveMessageState {
    var content by mutableStateOf("")
    var thinking by mutableStateOf("")
    var thinkingAutoCollapsed = false
    val toolCalls: SnapshotStateList<LiveToolCallState> = mutableStateListOf<LiveToolCallState>()
}
