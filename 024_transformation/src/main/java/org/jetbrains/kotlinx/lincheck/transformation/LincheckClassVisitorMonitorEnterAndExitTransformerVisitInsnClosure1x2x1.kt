/*
 * Singleton function object forwarding one Int argument to Injections.beforeLock and returning
 * Unit to the caller.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import kotlin.reflect.KFunction1

import sun.nio.ch.lincheck.Injections

@Suppress("FunctionName", "UNUSED")
internal object LincheckClassVisitorMonitorEnterAndExitTransformerVisitInsnClosure1x2x1 : KFunction1<@JvmSuppressWildcards Int, Unit> by Injections::beforeLock
