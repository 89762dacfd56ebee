/*
 * Holds an annotation applied at a fixer location.
 */
package org.jetbrains.kotlinx.library.api.watchdog

internal class AppliedExemption(
    val annotation: String,
    override val line: String,
    override val path: String,
) : FixerLocation
