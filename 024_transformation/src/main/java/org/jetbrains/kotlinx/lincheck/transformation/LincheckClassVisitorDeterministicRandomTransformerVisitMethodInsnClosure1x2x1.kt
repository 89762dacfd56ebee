/*
 * Zero-argument singleton function object; each invoke calls Injections.nextInt and returns that
 * Int unchanged.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import kotlin.reflect.KFunction0

import sun.nio.ch.lincheck.Injections

@Suppress("FunctionName", "UNUSED")
internal object LincheckClassVisitorDeterministicRandomTransformerVisitMethodInsnClosure1x2x1 : KFunction0<Int> by Injections::nextInt
