/*
 * Defines a closed set of six reason constants, with OTHER among them.
 */
package org.jetbrains.kotlinx.libs.api.watchdog

enum class ExemptionReason{
    FOR_BACKWARDS_COMPATIBILITY,
    API_DESIGN,
    INTEROP,
    EXTERNAL_CONTRACT,
    IGNORE_JAVA_INTEROP,
    OTHER
}
