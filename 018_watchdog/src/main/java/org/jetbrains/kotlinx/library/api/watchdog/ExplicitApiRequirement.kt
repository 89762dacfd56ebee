/*
 * Lists three levels of handling: FAIL, WARN and SKIP.
 */
package org.jetbrains.kotlinx.library.api.watchdog

public enum class ExplicitApiRequirement {
    FAIL,
    WARN,
    SKIP,
}
