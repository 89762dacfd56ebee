/*
 * Declares six named constants whose ordinals follow their declaration order.
 */
package org.jetbrains.kotlinx.library.api.watchdog

enum class ExemptionReason {
    FOR_BACKWARDS_COMPATIBILITY,
    API_DESIGN,
    INTEROP,
    EXTERNAL_CONTRACT,
    IGNORE_JAVA_INTEROP,
    OTHER
}
