package org.jetbrains.kotlinx.library.api.watchdog.fixer

/**
 * Record of an exemption annotation applied at a line of a file.
 */
data class AppliedExemption(
    val annotation: String,
    val filePath: String,
    val line: Int,
)
