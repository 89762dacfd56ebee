/*
 * Singleton function object passing a non-null Throwable to Injections.onMethodCallThrewException
 * and returning Unit.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import kotlin.reflect.KFunction1

import sun.nio.ch.lincheck.Injections

@Suppress("FunctionName", "UNUSED")
internal object LincheckClassVisitorMethodCallTransformerVisitMethodInsnClosure1x5x4 : KFunction1<@JvmSuppressWildcards Throwable, Unit> by Injections::onMethodCallThrewException
