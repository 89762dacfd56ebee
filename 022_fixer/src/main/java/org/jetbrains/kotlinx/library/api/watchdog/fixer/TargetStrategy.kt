/*
 * Lists the kinds of element a fix's targetStrategy can select, from the reported annotation to
 * the containing file.
 */
package org.jetbrains.kotlinx.library.api.watchdog.fixer

internal enum class TargetStrategy {
    ENCLOSING_CLASS,
    ENCLOSING_CLASS_OR_TYPE_ALIAS,
    ENCLOSING_ANNOTATION_CLASS,
    REPORTED_DECLARATION,
    DOCUMENTED_DECLARATION,
    REPORTED_ANNOTATION,
    ENCLOSING_CALLABLE,
    ENCLOSING_FUNCTION_OR_CONSTRUCTOR,
    CONTAINING_FILE,
}
