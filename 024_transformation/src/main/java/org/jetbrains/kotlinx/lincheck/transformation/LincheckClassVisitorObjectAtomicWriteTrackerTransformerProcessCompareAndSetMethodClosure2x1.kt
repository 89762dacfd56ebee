/*
 * Two-argument singleton function object passing two nullable values, in the same order, to
 * Injections.onWriteToObjectFieldOrArrayCell and returning Unit.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import kotlin.reflect.KFunction2

import sun.nio.ch.lincheck.Injections

@Suppress("FunctionName", "UNUSED")
internal object LincheckClassVisitorObjectAtomicWriteTrackerTransformerProcessCompareAndSetMethodClosure2x1 : KFunction2<@JvmSuppressWildcards Any?, @JvmSuppressWildcards Any?, Unit> by Injections::onWriteToObjectFieldOrArrayCell
