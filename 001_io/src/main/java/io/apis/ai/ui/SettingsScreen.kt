/*
 * Builds the settings screen as a tabbed editor over one in-memory draft of AppSettings. Each tab
 * gets the draft and an update callback, and every edit replaces the whole draft with a changed
 * copy. Nothing reaches the controller until Save passes the draft to updateSettings; Close only
 * calls onClose. Lists of providers and MCP servers are edited by index, and each card is keyed by
 * its id. The small field helpers (TextSetting, NumberSetting, Check, Choice) turn typed or picked
 * values into copies of the draft or of one list entry.
 */
package io.apis.ai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.model.AppSettings
import io.apis.ai.model.ChatTitleMode
import io.apis.ai.model.MaxTokensField
import io.apis.ai.model.McpServerConfig
import io.apis.ai.model.McpServerType
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.ProviderKind
import io.apis.ai.model.ThemeId
import io.apis.ai.model.ThemeMode
import io.apis.ai.model.knownProviders
import io.apis.ai.ui.components.PillDropdown

/** Every setting, by [SettingsTab]; the edits are kept with updateSettings when saved. */
@Composable
fun SettingsScreen(controller: ChatController, onClose: () -> Unit) {
    val strings = I18n.strings
    // The selected tab is held locally and starts on APPEARANCE each time the screen enters
    // composition.
    var tab by remember { mutableStateOf(SettingsTab.APPEARANCE) }
    // The draft is read from controller.settings only when this is first remembered. Later changes
    // to controller.settings do not reach an open screen, and unsaved edits stay only here.
    var draft by remember { mutableStateOf(controller.settings) }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(strings["settings.title"], color = textMain, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            OutlinedButton(onClick = onClose) { Text(strings["common.close"]) }
            // This saves the draft as it is now, without closing the screen. Pressing Close
            // afterwards does not undo the save.
            Button(onClick = { controller.updateSettings(draft) }, modifier = Modifier.padding(start = 8.dp)) {
                Text(strings["workflowEditor.save"])
            }
        }
        // The tab index comes from the enum ordinal, so the order of SettingsTab.entries sets both
        // the tab order and which tab is highlighted.
        TabRow(selectedTabIndex = tab.ordinal, containerColor = bgMain) {
            SettingsTab.entries.forEach { t -> Tab(selected = t == tab, onClick = { tab = t }, text = { Text(t.label) }) }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // This is the one place a tab's change lands. Each tab builds a full AppSettings copy
            // and hands it here, so the tabs share no other state.
            val update: (AppSettings) -> Unit = { draft = it }
            when (tab) {
                SettingsTab.APPEARANCE -> AppearanceSettings(draft, update)
                SettingsTab.PROVIDERS -> ProviderSettings(controller, draft, update)
                SettingsTab.SYSTEM -> SystemSettings(draft, update)
                SettingsTab.PARAMS -> ParamSettings(draft, update)
            }
        }
    }
}

@Composable
private fun AppearanceSettings(draft: AppSettings, update: (AppSettings) -> Unit) {
    val strings = I18n.strings
    Choice(strings["settings.theme"], ThemeId.entries, draft.themeId, { it.label }) { update(draft.copy(themeId = it)) }
    Choice(strings["settings.themeMode"], ThemeMode.entries, draft.themeMode, { it.label }) { update(draft.copy(themeMode = it)) }
    // The font scale is parsed as a Float. Text that fails to parse, such as an empty field,
    // leaves the previous fontScale in the draft.
    NumberSetting(strings["settings.fontScale"], draft.fontScale, String::toFloatOrNull) { update(draft.copy(fontScale = it)) }
    // first throws NoSuchElementException when draft.language matches no supported code. Picking a
    // language also calls I18n.setLanguage at once, so the UI strings change before Save and stay
    // changed even if the draft is never saved.
    Choice(strings["settings.language"], I18n.supportedLanguages, I18n.supportedLanguages.first { it.code == draft.language },
        { it.displayName }) { update(draft.copy(language = it.code)); I18n.setLanguage(it.code) }
}

@Composable
private fun ProviderSettings(controller: ChatController, draft: AppSettings, update: (AppSettings) -> Unit) {
    val strings = I18n.strings
    // When activeProviderId matches no provider, current is null and no chip is shown as selected.
    Choice(strings["settings.activeProvider"], draft.providers, draft.providers.firstOrNull { it.id == draft.activeProviderId },
        { it.name }) { update(draft.copy(activeProviderId = it.id)) }
    // Each edit replaces the entry at the card's index in a copy of the providers list. For
    // example, editing the name on card 1 writes providers[1] and leaves every other entry as it
    // is.
    draft.providers.forEachIndexed { index, provider ->
        val edit: (ProviderConfig) -> Unit = { p -> update(draft.copy(providers = draft.providers.toMutableList().also { it[index] = p })) }
        // Keying on provider.id keeps the text remembered inside each TextSetting with its own
        // provider. Without it, deleting a card would shift typed text onto the card below,
        // because the fields remember their text by position.
        key(provider.id) {
            Card {
                TextSetting(strings["settings.providerName"], provider.name) { edit(provider.copy(name = it)) }
                Choice(strings["settings.providerKind"], ProviderKind.entries, provider.kind, { it.label }) { edit(provider.copy(kind = it)) }
                TextSetting(strings["settings.baseUrl"], provider.baseUrl) { edit(provider.copy(baseUrl = it)) }
                TextSetting(strings["settings.apiKey"], provider.apiKey) { edit(provider.copy(apiKey = it)) }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(strings["wfProps.model"], color = textMuted)
                    // The dropdown lists the models the controller has for this provider id and
                    // shows a placeholder label when the model is blank.
                    PillDropdown(provider.model.ifBlank { strings["chat.noModel"] }, controller.modelsForProvider(provider.id), provider.model,
                        { edit(provider.copy(model = it)) })
                    TextButton(onClick = { controller.refreshModelsFor(provider) }) { Text(strings["settings.loadModels"]) }
                    if (controller.isModelsLoadingFor(provider.id)) CircularProgressIndicator(Modifier.padding(4.dp))
                }
                // One model per line. Blank lines and surrounding spaces are dropped by lines, so
                // " a \n\n b" is stored as [a, b].
                TextSetting(strings["settings.manualModels"], provider.manualModels.joinToString("\n"), singleLine = false) { edit(provider.copy(manualModels = lines(it))) }
                // The folder list is shown only for providers whose isLlamaProvider is true, but
                // manualFolders keeps its value in the draft either way.
                if (provider.isLlamaProvider) {
                    TextSetting(strings["settings.manualFolders"], provider.manualFolders.joinToString("\n"), singleLine = false) { edit(provider.copy(manualFolders = lines(it))) }
                }
                // Only text that toIntOrNull accepts changes contextWindow. For example, "8k" is
                // left on screen and the stored value stays the same.
                NumberSetting(strings["settings.contextWindow"], provider.contextWindow, String::toIntOrNull) { edit(provider.copy(contextWindow = it)) }
                Check(strings["chat.thinking"], provider.thinkingEnabled) { edit(provider.copy(thinkingEnabled = it)) }
                Choice(strings["settings.maxTokensField"], MaxTokensField.entries, provider.maxTokensField, { it.label }) { edit(provider.copy(maxTokensField = it)) }
                // Removal is by equality on the whole ProviderConfig, and List minus drops only
                // the first equal entry.
                TextButton(onClick = { update(draft.copy(providers = draft.providers - provider)) }) { Text(strings["common.delete"]) }
            }
        }
    }
    // Presets whose id is already in the draft are hidden, so each preset can be added at most
    // once.
    val presets = knownProviders().filter { preset -> draft.providers.none { it.id == preset.id } }
    // current is null, so no chip appears selected. The blank provider is rebuilt on every
    // recomposition, and the one shown at the moment of the click is the one added.
    Choice(strings["settings.addProvider"], presets + blankProvider(), null, { it.name }) { update(draft.copy(providers = draft.providers + it)) }
}

/**
 * The id comes from the current time in milliseconds, so each blank provider gets a fresh id at
 * the moment it is built.
 */
private fun blankProvider() = ProviderConfig("provider-${System.currentTimeMillis()}", I18n.strings["settings.newProvider"], ProviderKind.OPENAI_COMPATIBLE, "")

@Composable
private fun SystemSettings(draft: AppSettings, update: (AppSettings) -> Unit) {
    val strings = I18n.strings
    TextSetting(strings["settings.systemPrompt"], draft.userSystemPrompt, singleLine = false) { update(draft.copy(userSystemPrompt = it)) }
    // Folders are stored one per line and go through lines, which trims them and skips empty
    // entries.
    TextSetting(strings["settings.allowedFolders"], draft.allowedFolders.joinToString("\n"), singleLine = false) { update(draft.copy(allowedFolders = lines(it))) }
    Check(strings["settings.allowDelete"], draft.allowAIDeleteFiles) { update(draft.copy(allowAIDeleteFiles = it)) }
    Text(strings["wfProps.mcpServers"], color = textMain, style = MaterialTheme.typography.titleSmall)
    // The MCP servers are edited the same way as the providers: by index into a copied list, keyed
    // by server.id.
    draft.mcpServers.forEachIndexed { index, server ->
        val edit: (McpServerConfig) -> Unit = { s -> update(draft.copy(mcpServers = draft.mcpServers.toMutableList().also { it[index] = s })) }
        key(server.id) {
            Card {
                TextSetting(strings["settings.providerName"], server.name) { edit(server.copy(name = it)) }
                Choice(strings["settings.mcpType"], McpServerType.entries, server.type, { it.label }) { edit(server.copy(type = it)) }
                // STDIO servers show command, args and env. Every other type shows url and
                // headers. Values of the hidden fields stay in the draft.
                if (server.type == McpServerType.STDIO) {
                    TextSetting(strings["settings.mcpCommand"], server.command) { edit(server.copy(command = it)) }
                    TextSetting(strings["settings.mcpArgs"], server.args.joinToString("\n"), singleLine = false) { edit(server.copy(args = lines(it))) }
                    // The env map is shown as key=value lines and read back through parsePairs.
                    // Lines without '=' are dropped, and for a repeated key the last line wins.
                    TextSetting(strings["settings.mcpEnv"], pairs(server.env), singleLine = false) { edit(server.copy(env = parsePairs(it))) }
                } else {
                    TextSetting(strings["settings.mcpUrl"], server.url) { edit(server.copy(url = it)) }
                    TextSetting(strings["settings.mcpHeaders"], pairs(server.headers), singleLine = false) { edit(server.copy(headers = parsePairs(it))) }
                }
                Check(strings["settings.enabled"], server.enabled) { edit(server.copy(enabled = it)) }
                TextButton(onClick = { update(draft.copy(mcpServers = draft.mcpServers - server)) }) { Text(strings["common.delete"]) }
            }
        }
    }
    // The new server's name numbers on from the list size. With two servers already present it is
    // named "server3". The id comes from the current time in milliseconds.
    TextButton(onClick = {
        update(draft.copy(mcpServers = draft.mcpServers + McpServerConfig("mcp-${System.currentTimeMillis()}", "server${draft.mcpServers.size + 1}")))
    }) { Text(strings["settings.addMcpServer"]) }
}

@Composable
private fun ParamSettings(draft: AppSettings, update: (AppSettings) -> Unit) {
    val strings = I18n.strings
    // Temperature and compressionThreshold parse as Double and the rest as Int. In every case a
    // field that fails to parse keeps the old value.
    NumberSetting(strings["wfProps.temperature"], draft.temperature, String::toDoubleOrNull) { update(draft.copy(temperature = it)) }
    NumberSetting(strings["wfProps.maxTokens"], draft.maxTokens, String::toIntOrNull) { update(draft.copy(maxTokens = it)) }
    NumberSetting(strings["settings.maxTurns"], draft.maxTurns, String::toIntOrNull) { update(draft.copy(maxTurns = it)) }
    NumberSetting(strings["settings.compressionThreshold"], draft.compressionThreshold, String::toDoubleOrNull) { update(draft.copy(compressionThreshold = it)) }
    NumberSetting(strings["settings.keepMessages"], draft.keepMessagesOnCompression, String::toIntOrNull) { update(draft.copy(keepMessagesOnCompression = it)) }
    Choice(strings["settings.chatTitleMode"], ChatTitleMode.entries, draft.chatTitleMode, { it.label }) { update(draft.copy(chatTitleMode = it)) }
}

/**
 * Splits on line breaks, trims each line and keeps only lines that are not empty.
 */
private fun lines(text: String) = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
/**
 * Writes one "key=value" line per map entry, in the map's iteration order.
 */
private fun pairs(map: Map<String, String>) = map.entries.joinToString("\n") { "${it.key}=${it.value}" }
/**
 * Splits each line at its first '=', so "A = b=c" becomes A to "b=c". Both parts are trimmed, and
 * a line such as "x" with no '=' is skipped.
 */
private fun parsePairs(text: String) = lines(text).filter { '=' in it }.associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }

@Composable
private fun Card(content: @Composable () -> Unit) {
    // The background is drawn before the padding, so the rounded surface includes the 10dp inner
    // margin.
    Column(Modifier.fillMaxWidth().background(bgSurface, RoundedCornerShape(10.dp)).padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
}

/** A text field that keeps what is typed and hands each change on. */
@Composable
private fun TextSetting(label: String, value: String, singleLine: Boolean = true, onValue: (String) -> Unit) {
    // The field's text is remembered from the first value only and then follows what is typed.
    // Changes to value from outside are not shown while this field stays in composition.
    var text by remember { mutableStateOf(value) }
    OutlinedTextField(text, { text = it; onValue(it) }, label = { Text(label) }, singleLine = singleLine, modifier = Modifier.fillMaxWidth())
}

/** A number field; text that is no number is kept on screen but not taken. */
@Composable
private fun <T : Number> NumberSetting(label: String, value: T, parse: (String) -> T?, onValue: (T) -> Unit) =
    TextSetting(label, value.toString()) { text -> parse(text.trim())?.let(onValue) }

@Composable
private fun Check(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is toggleable, so a click on the label flips the setting as well.
    Row(Modifier.toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The Switch has no change handler of its own, so clicks are handled only by the row's
        // toggleable.
        Switch(checked, null)
        Text(label, color = textMain)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> Choice(label: String, options: List<T>, current: T?, labelOf: (T) -> String, onPick: (T) -> Unit) {
    Column {
        Text(label, color = textMuted, style = MaterialTheme.typography.labelMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip is selected when its option equals current by equals. With current null, none
            // is selected.
            options.forEach { option -> FilterChip(selected = option == current, onClick = { onPick(option) }, label = { Text(labelOf(option)) }) }
        }
    }
}
