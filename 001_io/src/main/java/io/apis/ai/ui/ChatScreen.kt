/*
 * Draws the open conversation from a ChatController. It reads the controller's state on every
 * recomposition and calls its methods on clicks. The layout is a header with provider, model and
 * thinking controls, an error banner, a lazy list of stored messages followed by one live item, a
 * status line, approval and question prompts, and the input. The input tracks its text and caret
 * so MentionSearch can find a mention being typed, offer suggestions in a popup, and turn picked
 * suggestions or mentions left in the text into attachments when the message is sent.
 */
package io.apis.ai.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.model.FileAttachment
import io.apis.ai.model.MessageKind
import io.apis.ai.model.MessageRole
import io.apis.ai.model.StoredMessage
import io.apis.ai.ui.components.ChartItem
import io.apis.ai.ui.components.decodePngBase64
import io.apis.ai.ui.components.LiveThinking
import io.apis.ai.ui.components.MarkdownText
import io.apis.ai.ui.components.PillDropdown
import io.apis.ai.ui.components.QuestionUI
import io.apis.ai.ui.components.ToolCallUi

/** The conversation, the live reply, the prompts of the engine and the input. */
@Composable
fun ChatScreen(controller: ChatController) {
    val strings = I18n.strings
    val conversation = controller.currentConversation
    // With no open conversation, only a button that creates one is shown, and the early return
    // skips everything below.
    if (conversation == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Button(onClick = { controller.newConversation() }) { Text(strings["chat.newConversation"]) }
        }
        return
    }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        ChatHeader(controller)
        // The banner stays as long as controller.error is non-null; dismissing only asks the
        // controller to clear it.
        controller.error?.let { error ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 6.dp).background(currentThemeColors().surfaceContainerLow, RoundedCornerShape(8.dp)).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(error, color = currentThemeColors().error, modifier = Modifier.weight(1f))
                TextButton(onClick = { controller.dismissError() }) { Text(strings["chat.dismiss"]) }
            }
        }
        // Tool-role messages are dropped here, so the row count used for scrolling matches the
        // rows actually drawn.
        val messages = conversation.messages.filter { it.role != MessageRole.TOOL }
        val live = controller.liveMessage
        val listState = rememberLazyListState()
        // The effect restarts whenever a message is added or the live content grows, so the list
        // follows each streamed chunk. For example, 4 stored messages plus a live reply give count
        // 5 and scroll to index 4. With no rows the scroll is skipped, so an index of -1 is never
        // requested.
        LaunchedEffect(messages.size, live?.content?.length) {
            val count = messages.size + if (live != null) 1 else 0
            if (count > 0) listState.animateScrollToItem(count - 1)
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, contentPadding = PaddingValues(vertical = 8.dp)) {
            // Rows are keyed by message id, so each row keeps its remembered state, such as an
            // opened tool card, as the list grows; LazyColumn requires these keys to be unique.
            items(messages, key = { it.id }) { msg -> renderVisibleMessage(msg) }
            if (live != null) {
                // The fixed key "live" must never equal a message id, or it would clash with a
                // stored row.
                item(key = "live") {
                    Column(Modifier.padding(vertical = 6.dp)) {
                        // Live thinking is shown whether or not generation is still running,
                        // unlike the content and tool calls below it.
                        if (live.thinking.isNotBlank()) LiveThinking(live.thinking, collapsed = live.thinkingAutoCollapsed)
                        // After the reply is stored, only its folded thinking stays here.
                        if (controller.isGenerating) {
                            if (live.content.isNotBlank()) MarkdownText(live.content)
                            live.toolCalls.forEach { ToolCallView(ToolCallUi(it.name, it.argumentsJson, it.result, it.isError)) }
                        }
                    }
                }
            }
        }
        ChatStatus(controller)
        // The request stays on screen until the controller clears approvalRequest; its filePath is
        // inserted into the prompt text.
        controller.approvalRequest?.let { request ->
            Column(Modifier.fillMaxWidth().background(currentThemeColors().surfaceContainerHighest, RoundedCornerShape(8.dp)).padding(10.dp)) {
                Text(strings.format("chat.approveDelete", request.filePath), color = textMain)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { controller.approveApproval() }) { Text(strings["chat.approve"]) }
                    OutlinedButton(onClick = { controller.rejectApproval() }) { Text(strings["chat.reject"]) }
                }
            }
        }
        // The answers collected by QuestionUI go straight to the controller, which owns the
        // pending request.
        controller.questionRequest?.let { QuestionUI(it) { answers -> controller.submitQuestionAnswers(answers) } }
        ChatInput(controller)
    }
}

/**
 * Both pickers change only the current conversation's provider and model. Selecting a provider by
 * name uses the first provider with that name together with its own model. The model picker
 * re-reads chatProvider().id at click time, so it always pairs the model with the provider that is
 * current then.
 */
@Composable
private fun ChatHeader(controller: ChatController) {
    val strings = I18n.strings
    val provider = controller.chatProvider()
    val settings = controller.settings
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        PillDropdown(
            label = provider.name,
            items = settings.providers.map { it.name },
            current = provider.name,
            onSelect = { name -> settings.providers.firstOrNull { it.name == name }?.let { controller.setConversationProvider(it.id, it.model) } },
            searchable = false,
            emptyText = strings["chat.noProviders"],
        )
        val noTools = controller.modelsWithoutToolsFor(provider.id)
        PillDropdown(
            label = provider.model.ifBlank { strings["chat.noModel"] },
            items = controller.availableModels,
            current = provider.model,
            onSelect = { controller.setConversationProvider(controller.chatProvider().id, it) },
            favoriteModels = settings.favoriteModels,
            onToggleFavorite = { controller.toggleFavoriteModel(it) },
            noToolsModels = noTools,
            selectedNoTools = provider.model in noTools,
        )
        // The thinking switch is hidden for models that don't support it, so the setting can't be
        // toggled for them.
        if (controller.currentModelSupportsThinking()) {
            Text(strings["chat.thinking"], color = textMuted)
            Switch(checked = controller.chatThinking(), onCheckedChange = { controller.setConversationThinking(it) })
        }
        Spacer(Modifier.weight(1f))
        // The context usage label appears only when the controller reports a percentage.
        controller.contextPercentage?.let { Text(strings.format("chat.context", it), color = textMuted, style = MaterialTheme.typography.labelSmall) }
    }
}

/**
 * Joins whichever parts are present with " · ", for example a status text plus a pending
 * compression gives "<status> · <compressing>". The compression summary is cut to its first 120
 * characters. When no part is present, nothing is drawn.
 */
@Composable
private fun ChatStatus(controller: ChatController) {
    val strings = I18n.strings
    val parts = buildList {
        controller.statusText?.let { add(it) }
        controller.rateLimitRemaining?.let { add(strings.format("chat.rateLimitWait", it, controller.rateLimitAttempt)) }
        if (controller.compressionPending) add(strings["chat.compressing"])
        controller.compressionSummary?.let { add(strings.format("chat.compressed", it.take(120))) }
    }
    if (parts.isNotEmpty()) Text(parts.joinToString(" · "), color = textMuted, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(4.dp))
}

/**
 * Text is held as a TextFieldValue because mention detection needs the caret position. Attachments
 * picked from suggestions live only in this composable's remembered list until they are sent or
 * removed.
 */
@Composable
private fun ChatInput(controller: ChatController) {
    val strings = I18n.strings
    val settings = controller.settings
    val chatFolders = controller.currentConversation?.chatFolders.orEmpty()
    var input by remember { mutableStateOf(TextFieldValue("")) }
    val attachments = remember { mutableStateListOf<FileAttachment>() }
    var fieldBounds by remember { mutableStateOf<Rect?>(null) }
    // findMention yields the mention's start offset and query, or null when the caret isn't inside
    // a mention; suggestions are empty whenever it is null.
    val mention = MentionSearch.findMention(input.text, input.selection.start)
    val suggestions = mention?.let { MentionSearch.search(it.second, settings.allowedFolders, chatFolders, 8) }.orEmpty()
    // Sending needs non-blank text or at least one attachment. Picked attachments are merged with
    // those parsed from mentions left in the text, and distinctBy keeps the first entry per path,
    // so a picked attachment wins over a parsed one with the same path. Input and attachments are
    // cleared only after a send goes through; nothing here blocks sending while a reply is
    // generating.
    val send = {
        val text = input.text
        if (text.isNotBlank() || attachments.isNotEmpty()) {
            val mentioned = MentionSearch.parseMentionAttachments(text, settings.allowedFolders, chatFolders)
            controller.sendMessage(text, (attachments + mentioned).distinctBy { it.path })
            input = TextFieldValue("")
            attachments.clear()
        }
    }
    // Messages the controller holds as queued are listed above the input as plain notes.
    controller.queuedMessages.forEach { Text(strings.format("chat.queued", it), color = textMuted, style = MaterialTheme.typography.labelSmall) }
    if (attachments.isNotEmpty()) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            attachments.toList().forEach { a ->
                InputChip(selected = false, onClick = { attachments.remove(a) }, label = { Text(a.name) },
                    trailingIcon = { Icon(Icons.Filled.Close, strings["chat.removeAttachment"], Modifier.size(14.dp)) })
            }
        }
    }
    Row(
        Modifier.fillMaxWidth().padding(top = 6.dp).background(bgPrompt, RoundedCornerShape(12.dp)).border(1.dp, borderPrompt, RoundedCornerShape(12.dp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Enter without Shift sends and consumes the key, so no newline is inserted; Shift+Enter
        // returns false and falls through to the field's normal newline handling. The field's
        // window bounds are recorded on every layout so the suggestion popup can be placed above
        // it.
        TextField(
            value = input,
            onValueChange = { input = it },
            placeholder = { Text(strings["chat.inputPlaceholder"]) },
            colors = TextFieldDefaults.colors(focusedContainerColor = bgPrompt, unfocusedContainerColor = bgPrompt),
            modifier = Modifier.weight(1f).heightIn(min = 56.dp)
                .onGloballyPositioned { fieldBounds = it.boundsInWindow() }
                .onPreviewKeyEvent { e ->
                    if (e.type == KeyEventType.KeyDown && e.key == Key.Enter && !e.isShiftPressed) { send(); true } else false
                },
        )
        // The stop button appears only while generating; the send button is always present.
        if (controller.isGenerating) {
            IconButton(onClick = { controller.interrupt() }) { Icon(Icons.Filled.Stop, strings["chat.stop"], tint = seafoam) }
        }
        IconButton(onClick = send) { Icon(Icons.AutoMirrored.Filled.Send, strings["chat.send"], tint = seafoam) }
    }
    if (mention != null && suggestions.isNotEmpty()) {
        // fieldBounds is null until the field has been laid out once, and the position provider
        // receives it as is.
        Popup(popupPositionProvider = AboveTextFieldPopupPositionProvider(fieldBounds)) {
            Column(Modifier.widthIn(max = 420.dp).background(bgSurface, RoundedCornerShape(8.dp)).border(1.dp, borderPrompt, RoundedCornerShape(8.dp))) {
                suggestions.forEach { s ->
                    Column(Modifier.fillMaxWidth().clickable {
                        // The mention is read again when the suggestion is clicked, so the offsets
                        // match the text as it is now.
                        val (start, query) = mention
                        // Removes the single character at start plus the query, for example start
                        // 4 and query "rep" remove characters 4 through 7; the caret is then
                        // placed where the mention began.
                        val text = input.text.replaceRange(start, start + 1 + query.length, "")
                        input = TextFieldValue(text, TextRange(start))
                        // A path that is already attached is not added a second time.
                        if (attachments.none { it.path == s.attachment.path }) attachments += s.attachment
                    }.padding(8.dp)) {
                        Text(s.label, color = textMain)
                        s.subtitle?.let { Text(it, color = textMuted, style = MaterialTheme.typography.labelSmall) }
                    }
                }
            }
        }
    }
}

/** One stored message as the chat and the workflow run show it; tool results are not shown. */
@Composable
fun renderVisibleMessage(msg: StoredMessage) {
    val strings = I18n.strings
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // The branches are checked in order, so the compression kind wins over any role and such a
        // message shows as a collapsed summary.
        when {
            msg.role == MessageRole.TOOL -> Unit
            msg.kind == MessageKind.COMPRESSION -> LiveThinking(msg.content, collapsed = true, title = strings["chat.summary"])
            msg.role == MessageRole.USER -> Column(
                Modifier.align(Alignment.End).widthIn(max = 640.dp).background(bgPrompt, RoundedCornerShape(12.dp)).padding(10.dp),
            ) {
                Text(msg.content, color = textMain)
                if (msg.attachments.isNotEmpty()) {
                    Text(msg.attachments.joinToString("  ") { it.name }, color = textMuted, style = MaterialTheme.typography.labelSmall)
                }
            }
            msg.role == MessageRole.ASSISTANT -> {
                msg.thinking?.let { LiveThinking(it, collapsed = true) }
                if (msg.content.isNotBlank()) MarkdownText(msg.content)
                msg.toolCalls.forEach { ToolCallView(ToolCallUi(it.name, it.argumentsJson, it.result, it.isError)) }
                // Decoding is remembered per base64 string, so the image is decoded once rather
                // than on every recomposition.
                msg.imagePngBase64?.let { ChartView(remember(it) { ChartItem(msg.content, it, decodePngBase64(it)) }) }
            }
            else -> LiveThinking(msg.content, collapsed = true, title = msg.title ?: msg.role.name)
        }
        // The compressed note is added under any kind of message whose flag is set, tool messages
        // included.
        if (msg.compressed) Text(strings["chat.compressedMessage"], color = textMuted, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun ToolCallView(call: ToolCallUi) {
    // The open flag is remembered per card and toggled by clicking anywhere on it.
    var open by remember { mutableStateOf(false) }
    val strings = I18n.strings
    Column(Modifier.fillMaxWidth().padding(vertical = 3.dp).border(1.dp, pillBorder, RoundedCornerShape(8.dp)).clickable { open = !open }.padding(8.dp)) {
        // Running is checked before error, so a running call never shows the error label.
        val state = when {
            call.running -> strings["chat.toolRunning"]
            call.isError -> strings["chat.toolError"]
            else -> strings["chat.toolDone"]
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Build, null, Modifier.size(14.dp).padding(end = 4.dp), tint = textMuted)
            Text("${call.name} · $state", color = if (call.isError) currentThemeColors().error else textMain, style = MaterialTheme.typography.labelMedium)
        }
        if (open) {
            Text(call.argumentsJson, color = textMuted, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            // Results are cut to 4000 characters when shown; the stored result is unchanged.
            call.result?.let { Text(it.take(4000), color = textMuted, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

@Composable
private fun ChartView(chart: ChartItem) {
    // Nothing is drawn when the chart has no bitmap.
    chart.bitmap?.let { Image(it, chart.summary, Modifier.padding(vertical = 4.dp).widthIn(max = 560.dp)) }
}
