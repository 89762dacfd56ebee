/*
 * Pairs a validity flag with error messages, empty by default.
 */
package io.apis.ai.model

data class WorkflowValidationResult(
    val isValid: Boolean,
    val errors: List<String> = emptyList()
)
