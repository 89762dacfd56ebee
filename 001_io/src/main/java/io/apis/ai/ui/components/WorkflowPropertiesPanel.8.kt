package io.apis.ai.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.Strings
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.WorkflowNode

// Read-only model field that opens a dropdown for choosing the node's model.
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
