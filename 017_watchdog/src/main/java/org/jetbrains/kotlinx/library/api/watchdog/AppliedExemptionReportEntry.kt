/*
 * Pairs an annotation string with a location string as one read-only value.
 */
package org.jetbrains.kotlinx.library.api.watchdog

/**
 * As a data class, entries with equal fields are equal and share hash codes.
 */
data class AppliedExemptionReportEntry(val annotation: String, val location: String)
