package io.apis.ai.ui.components

/** One tool invocation: name and serialized arguments, plus its result once available. */
internal data class ToolCallUi(
  val name: String,
  val argumentsJson: String,
  val result: String?,
  val isError: Boolean,
) {
  /** True while the tool is still executing (a result hasn't come back yet). */
  val running: Boolean get() = result == null
}
