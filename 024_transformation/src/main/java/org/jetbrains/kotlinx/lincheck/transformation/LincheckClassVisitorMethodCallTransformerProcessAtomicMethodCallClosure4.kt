/*
 * Singleton function object forwarding one nullable value to
 * Injections.onMethodCallFinishedSuccessfully and returning Unit to its caller.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import kotlin.reflect.KFunction1

import sun.nio.ch.lincheck.Injections

@Suppress("FunctionName", "UNUSED")
internal object LincheckClassVisitorMethodCallTransformerProcessAtomicMethodCallClosure4 : KFunction1<Any?, Unit> by Injections::onMethodCallFinishedSuccessfully
