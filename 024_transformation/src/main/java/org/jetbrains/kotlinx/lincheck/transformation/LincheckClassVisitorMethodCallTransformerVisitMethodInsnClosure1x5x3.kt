/*
 * Singleton function object passing one nullable value to
 * Injections.onMethodCallFinishedSuccessfully; JvmSuppressWildcards keeps its generic JVM
 * signature wildcard-free.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import kotlin.reflect.KFunction1

import sun.nio.ch.lincheck.Injections

@Suppress("FunctionName", "UNUSED")
internal object LincheckClassVisitorMethodCallTransformerVisitMethodInsnClosure1x5x3 : KFunction1<@JvmSuppressWildcards Any?, Unit> by Injections::onMethodCallFinishedSuccessfully
