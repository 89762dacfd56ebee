/*
 * Singleton function object that forwards one nullable argument to
 * Injections.identityHashCodeDeterministic and returns the Int it yields.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import kotlin.reflect.KFunction1

import sun.nio.ch.lincheck.Injections

@Suppress("FunctionName", "UNUSED")
internal object LincheckClassVisitorDeterministicHashCodeTransformerVisitMethodInsnClosure1x4x1 : KFunction1<@JvmSuppressWildcards Any?, Int> by Injections::identityHashCodeDeterministic
