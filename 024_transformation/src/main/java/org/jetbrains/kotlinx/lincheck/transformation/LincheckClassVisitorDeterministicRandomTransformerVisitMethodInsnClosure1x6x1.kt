/*
 * Two-argument singleton function object; invoke passes both Ints, in the same order, to
 * Injections.nextInt2 and returns its Int.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import kotlin.reflect.KFunction2

import sun.nio.ch.lincheck.Injections

@Suppress("FunctionName", "UNUSED")
internal object LincheckClassVisitorDeterministicRandomTransformerVisitMethodInsnClosure1x6x1 : KFunction2<@JvmSuppressWildcards Int, @JvmSuppressWildcards Int, Int> by Injections::nextInt2
