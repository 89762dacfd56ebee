/*
 * Defines a fix as an id plus the strategy for choosing its target.
 */
package org.jetbrains.kotlinx.library.api.watchdog.fixer

internal sealed interface Fix {
    val id: String
    val targetStrategy: TargetStrategy
}
