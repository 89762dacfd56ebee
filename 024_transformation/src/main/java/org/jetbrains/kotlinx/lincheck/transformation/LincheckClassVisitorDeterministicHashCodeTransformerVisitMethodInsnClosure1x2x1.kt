/*
 * Singleton function object that forwards one nullable argument to
 * Injections.hashCodeDeterministic and returns that method's Int result.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import kotlin.reflect.KFunction1

import sun.nio.ch.lincheck.Injections

@Suppress("FunctionName", "UNUSED")
internal object LincheckClassVisitorDeterministicHashCodeTransformerVisitMethodInsnClosure1x2x1 : KFunction1<@JvmSuppressWildcards Any?, Int> by Injections::hashCodeDeterministic
