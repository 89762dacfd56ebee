/*
 * Outcome of resolving a fix: either a fix or a reason none applies.
 */
package org.jetbrains.kotlinx.library.api.watchdog.fixer

internal sealed interface FixResolution {
    class Fixable(
        val fix: Fix,
    ) : FixResolution

    class Unfixable(
        val reason: String,
    ) : FixResolution
}
