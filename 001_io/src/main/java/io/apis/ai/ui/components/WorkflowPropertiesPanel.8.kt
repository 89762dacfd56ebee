package io.apis.ai.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.i18n.Strings
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.WorkflowNode

// The node's model picker over the models of its provider (or of the active provider).
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NodeModelPicker(node: WorkflowNode, controller: ChatController, activeProviderId: String, onModelSelected: (String) -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val providerId = activeProviderId.ifBlank { controller.settings.activeProviderId }
    val provider = controller.settings.providers.find { it.id == providerId }
    val models = controller.modelsForProvider(providerId)
    LaunchedEffect(providerId) { if (models.isEmpty()) provider?.let { controller.refreshModelsFor(it) } }
    val filteredModels = if (searchQuery.value.isBlank()) models else models.filter { it.contains(searchQuery.value, ignoreCase = true) }
    ExposedDropdownMenuBox(expanded = expanded.value, onExpandedChange = { expanded.value = it }) {
        nodeModelPickerMenu(node, expanded, provider, I18n.strings, controller, searchQuery, onModelSelected, filteredModels, models)
    }
}

// Read-only model field that opens a dropdown for choosing the node's model.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.nodeModelPickerMenu(
    node: WorkflowNode, expanded: MutableState<Boolean>, provider: ProviderConfig?,
    strings: Strings, controller: ChatController, searchQuery: MutableState<String>,
    onModelSelected: (String) -> Unit, filteredModels: List<String>, models: List<String>
) {
    // The field is read-only, so the model can only change through the menu; onValueChange ignores
    // input.
    OutlinedTextField(
        value = node.modelId.ifBlank { provider?.model ?: strings["wfProps.standardModel"] },
        onValueChange = {}, readOnly = true,
        label = { Text(strings["wfProps.model"]) },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded.value) },
        modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable, true),
        supportingText = { if (controller.modelsLoading) Text(strings["wfProps.loadingModels"]) })
    // Dismissing closes the menu without calling onModelSelected, leaving the node's model
    // unchanged.
    ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
        nodeModelPickerMenuContent(
            searchQuery, strings, onModelSelected, expanded,
            filteredModels, provider, models
        )
    }
}
