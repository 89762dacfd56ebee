/*
 * Singleton function object forwarding one nullable argument to Injections.lock and returning
 * Unit.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import kotlin.reflect.KFunction1

import sun.nio.ch.lincheck.Injections

@Suppress("FunctionName", "UNUSED")
internal object LincheckClassVisitorMonitorEnterAndExitTransformerVisitInsnClosure1x2x2 : KFunction1<@JvmSuppressWildcards Any?, Unit> by Injections::lock
