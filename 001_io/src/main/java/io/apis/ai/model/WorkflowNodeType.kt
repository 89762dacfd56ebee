/*
 * Serializable enum of workflow node kinds, encoded by constant name, so renaming a constant
 * changes the stored value.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

@Serializable
enum class WorkflowNodeType {
    INPUT,

    START,

    AGENT,

    SUBWORKFLOW,

    SCRIPT
}
