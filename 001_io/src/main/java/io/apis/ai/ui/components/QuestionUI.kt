/*
 * Renders a paged questionnaire: tabs switch pages when there is more than one question, and each
 * page shows options as checkboxes or radio buttons plus a free-text field. Choices and typed text
 * live in two state maps keyed by question id. Both are remembered per request, so moving between
 * pages keeps earlier answers and a new request starts empty. The page index is read from and
 * written to the request itself. Submit gathers answers for all questions at once.
 */
package io.apis.ai.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.QuestionAnswer
import io.apis.ai.engine.QuestionRequest
import io.apis.ai.i18n.I18n
import io.apis.ai.ui.bgSurface
import io.apis.ai.ui.textMain
import io.apis.ai.ui.textMuted

/**
 * The model's questions, one page each: its options (one or several) and a free-text answer.
 * Submitting hands every answer to [onSubmit].
 */
@Composable
fun QuestionUI(request: QuestionRequest, onSubmit: (List<QuestionAnswer>) -> Unit) {
    // Maps a question id to the labels chosen for it; a question with no entry counts as nothing
    // chosen.
    val selected = remember(request) { mutableStateMapOf<String, List<String>>() }
    val custom = remember(request) { mutableStateMapOf<String, String>() }
    val strings = I18n.strings
    Column(Modifier.fillMaxWidth().background(bgSurface, RoundedCornerShape(12.dp)).padding(12.dp)) {
        if (request.questions.size > 1) {
            TabRow(selectedTabIndex = request.currentPage) {
                request.questions.forEachIndexed { i, q ->
                    Tab(selected = i == request.currentPage, onClick = { request.currentPage = i }, text = { Text(q.header) })
                }
            }
        }
        // coerceIn keeps an out-of-range page index usable: currentPage 5 with three questions
        // shows the third.
        val question = request.questions[request.currentPage.coerceIn(0, request.questions.lastIndex)]
        Text(question.question, color = textMain, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(vertical = 8.dp))
        LazyColumn(Modifier.heightIn(max = 260.dp)) {
            items(question.options.size) { i ->
                val option = question.options[i]
                // Selection is stored by option label, not by index.
                val chosen = option.label in selected[question.id].orEmpty()
                val toggle = {
                    val now = selected[question.id].orEmpty()
                    selected[question.id] = when {
                        // Multi-select adds or removes this label. Single-select replaces the list
                        // with just this label, so clicking an already chosen radio keeps it
                        // chosen.
                        question.multiple && chosen -> now - option.label
                        question.multiple -> now + option.label
                        else -> listOf(option.label)
                    }
                }
                Row(Modifier.fillMaxWidth().clickable(onClick = toggle), verticalAlignment = Alignment.CenterVertically) {
                    // Checkbox's callback receives a Boolean, hence the wrapping lambda.
                    // RadioButton takes a no-argument onClick, so toggle is passed directly.
                    if (question.multiple) Checkbox(chosen, { toggle() }) else RadioButton(chosen, toggle)
                    Column(Modifier.weight(1f)) {
                        Text(option.label, color = textMain)
                        if (option.description.isNotBlank()) Text(option.description, color = textMuted, style = MaterialTheme.typography.bodySmall)
                    }
                    if (option.isRecommended) Badge(content = { QuestionUISingletons.recommendedBadge() })
                }
            }
            // Adds one divider as a final lazy item after all options.
            item(content = QuestionUISingletons.optionDivider)
        }
        OutlinedTextField(
            value = custom[question.id].orEmpty(),
            onValueChange = { custom[question.id] = it },
            label = QuestionUISingletons.answerLabel,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.End) {
            // Next appears only before the last page. There is no back button, so earlier pages
            // are reached through the tabs.
            if (request.currentPage < request.questions.lastIndex) {
                TextButton(onClick = { request.currentPage++ }) { Text(strings["question.next"]) }
            }
            // Submit is offered on every page and sends one answer per question, including pages
            // never opened (empty choices). Blank free text becomes null.
            Button(onClick = {
                onSubmit(request.questions.map { q ->
                    QuestionAnswer(q.id, selected[q.id].orEmpty(), custom[q.id]?.takeIf { it.isNotBlank() })
                })
            }) { Text(strings["question.submit"]) }
        }
    }
}
