package io.apis.ai.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.apis.ai.i18n.Strings
import io.apis.ai.model.ProviderConfig
import io.apis.ai.ui.seafoamBright

// Picks the model for a node; selecting the empty string falls back to the provider's standard model.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NodeModelPicker(
    currentModel: String,
    providerId: String?,
    providerModels: Map<String, List<String>>,
    providers: List<ProviderConfig>,
    strings: Strings,
    onModelSelected: (String) -> Unit,
) {
    val expanded = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val provider = providerId?.let { id -> providers.find { it.id == id } }
    // A null providerId or a provider with no entry in providerModels both give an empty list,
    // which makes the "no models loaded" row appear.
    val models = providerId?.let { providerModels[it] }.orEmpty()
    // The filter is a case-insensitive substring match, so "gpt" matches "GPT-4o". A blank query,
    // including spaces only, shows every model.
    val filteredModels = if (searchQuery.value.isBlank()) models
    else models.filter { it.contains(searchQuery.value, ignoreCase = true) }

    ExposedDropdownMenuBox(
        expanded = expanded.value,
        onExpandedChange = { expanded.value = it },
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        // The field is read-only and shows currentModel as it stands. An empty value shows the
        // standard-model placeholder instead, which matches the empty-string selection below.
        OutlinedTextField(
            value = currentModel,
            onValueChange = {},
            readOnly = true,
            modifier = Modifier.menuAnchor().fillMaxWidth(),
            singleLine = true,
            label = { Text(strings.get("wfProps.model")) },
            placeholder = { Text(strings.get("wfProps.standardModel")) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
        )
        // Dismissing clears the search text, so the next time the menu opens the full list shows.
        // The select paths only close the menu, so the text typed there stays for the next
        // opening.
        ExposedDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = {
                searchQuery.value = ""
                expanded.value = false
            }
        ) {
            nodeModelPickerMenuContent(searchQuery, strings, onModelSelected, expanded, filteredModels, provider, models)
        }
    }
}

// The model menu's content: a search field, the standard-model entry and the matching models.
@Composable
internal fun ColumnScope.nodeModelPickerMenuContent(
    searchQuery: MutableState<String>, strings: Strings, onModelSelected: (String) -> Unit, expanded: MutableState<Boolean>,
    filteredModels: List<String>, provider: ProviderConfig?, models: List<String>,
) {
    OutlinedTextField(
        value = searchQuery.value,
        onValueChange = { searchQuery.value = it },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        singleLine = true,
        placeholder = { Text(strings.get("wfProps.searchModel")) },
    )
    // The list is capped at 240dp and scrolls on its own, so a long model list does not
    // push the search field out of the menu.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 240.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // This entry is always first and ignores the filter, so the standard model can be
        // picked even when no model matches. It shows "n/a" when the provider id is not
        // found in providers.
        DropdownMenuItem(
            text = { Text(strings.format("wfProps.standardModelWithValue", provider?.model ?: "n/a")) },
            onClick = { onModelSelected(""); expanded.value = false }
        )
        // Two cases share this disabled row: when nothing is loaded for the provider it
        // reports that, otherwise the search text matched no model. It is disabled so a
        // click cannot select anything.
        if (filteredModels.isEmpty()) {
            DropdownMenuItem(
                text = { Text(if (models.isEmpty()) strings.get("wfProps.noModelsLoaded") else strings.get("wfProps.noModelsWithTools")) },
                onClick = {},
                enabled = false
            )
        } else {
            filteredModels.forEach { model ->
                DropdownMenuItem(
                    text = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(model, modifier = Modifier.weight(1f))
                            Icon(
                                Icons.Default.Build, contentDescription = null,
                                modifier = Modifier.size(13.dp),
                                tint = seafoamBright
                            )
                        }
                    },
                    onClick = { onModelSelected(model); expanded.value = false }
                )
            }
        }
    }
}
