/*
 * Two-argument singleton function object passing a nullable object and an Int, in that order, to
 * Injections.unlock.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import kotlin.reflect.KFunction2

import sun.nio.ch.lincheck.Injections

@Suppress("FunctionName", "UNUSED")
internal object LincheckClassVisitorMonitorEnterAndExitTransformerVisitInsnClosure1x4x1 : KFunction2<@JvmSuppressWildcards Any?, Int, Unit> by Injections::unlock
