/*
 * Zero-argument singleton function object returning whatever java.util.Random instance
 * Injections.deterministicRandom gives back on each invoke.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import java.util.Random

import kotlin.reflect.KFunction0

import sun.nio.ch.lincheck.Injections

@Suppress("FunctionName", "UNUSED")
internal object LincheckClassVisitorDeterministicRandomTransformerVisitMethodInsnClosure1x8x2x1x1 : KFunction0<Random> by Injections::deterministicRandom
