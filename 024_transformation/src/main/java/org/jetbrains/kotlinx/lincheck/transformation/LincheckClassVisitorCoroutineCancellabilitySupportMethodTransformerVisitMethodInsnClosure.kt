/*
 * Singleton function object whose invoke forwards its single nullable argument to
 * Injections.storeCancellableContinuation and returns Unit.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import kotlin.reflect.KFunction1

import sun.nio.ch.lincheck.Injections

@Suppress("FunctionName", "UNUSED")
internal object LincheckClassVisitorCoroutineCancellabilitySupportMethodTransformerVisitMethodInsnClosure : KFunction1<@JvmSuppressWildcards Any?, Unit> by Injections::storeCancellableContinuation
