/*
 * Gives fixer entries a path and a line as text, plus a source range that defaults to null.
 */
package org.jetbrains.kotlinx.library.api.watchdog

public interface FixerLocation {
    public val path: String
    public val line: String
    public val sourceRange: ApiWatchdogSourceRange? get() = null
}
