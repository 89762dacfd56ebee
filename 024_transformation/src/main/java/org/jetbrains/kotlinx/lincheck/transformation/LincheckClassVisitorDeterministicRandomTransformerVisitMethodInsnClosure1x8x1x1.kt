/*
 * Singleton function object that passes one nullable argument to Injections.isRandom and returns
 * the Boolean it yields.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import kotlin.reflect.KFunction1

import sun.nio.ch.lincheck.Injections

@Suppress("FunctionName", "UNUSED")
internal object LincheckClassVisitorDeterministicRandomTransformerVisitMethodInsnClosure1x8x1x1 : KFunction1<@JvmSuppressWildcards Any?, Boolean> by Injections::isRandom
