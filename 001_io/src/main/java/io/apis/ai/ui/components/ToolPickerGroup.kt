package io.apis.ai.ui.components

/** A group of tool names shown together in the tool pickers under one header. */
internal data class ToolPickerGroup(
  /** Category id, or null when the group has none. */
  val categoryId: String?,
  /** Header line of the group. */
  val headerTitle: String,
  /** Category label, or null when the group has none. */
  val categoryLabel: String?,
  val tools: List<String>,
)
