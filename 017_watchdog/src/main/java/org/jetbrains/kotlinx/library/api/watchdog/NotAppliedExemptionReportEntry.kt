package org.jetbrains.kotlinx.library.api.watchdog

/**
 * One missing/invalid backwards compatibility exemption inside this module:
 * - [diagnostic] – diagnostic as a readable formatted text
 * - [annotation] – the text you should add to make the exemption effective (null if unsatisfiable, see [reason])
 * - [location] – location inside given module of where it should be added
 * - [reason] – reason how the diagnostic happened to persist, further specified if [annotation] is null
 */
public data class NotAppliedExemptionReportEntry(
    val annotation: String?,
    val diagnostic: String,
    val location: String,
    val reason: String,
)
