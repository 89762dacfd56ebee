/*
 * Serializable two-value enum, STOP or CONTINUE, encoded by constant name like the other enums.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

@Serializable
enum class WorkflowOnError { STOP, CONTINUE }
