/*
 * Groups questions with a deferred that awaits their answers.
 */
package io.apis.ai.engine

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CompletableDeferred

class QuestionRequest(
    val questions: List<Question>
) {
    val deferred = CompletableDeferred<List<QuestionAnswer>>()
    /**
     * Page index starts at zero; Compose tracks reads of it.
     */
    var currentPage by mutableStateOf(0)
}
