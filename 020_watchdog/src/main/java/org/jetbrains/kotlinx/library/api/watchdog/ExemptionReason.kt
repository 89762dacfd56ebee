/*
 * Defines the fixed set of values an exemption reason can take.
 */
package org.jetbrains.kotlinx.library.api.watchdog

enum class ExemptionReason {
    FOR_BACKWARDS_COMPATIBILITY,
    API_DESIGN,
    FOR_DEPRECATION,
    TODO,
    INTEROP,
    EXTERNAL_CONTRACT,
    IGNORE_JAVA_INTEROP,
    OTHER
}
