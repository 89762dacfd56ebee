/*
 * Zero-argument singleton function object whose invoke calls
 * Injections.onMethodCallVoidFinishedSuccessfully; no value is passed or returned.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import kotlin.reflect.KFunction0

import sun.nio.ch.lincheck.Injections

@Suppress("FunctionName", "UNUSED")
internal object LincheckClassVisitorMethodCallTransformerProcessAtomicMethodCallClosure3 : KFunction0<Unit> by Injections::onMethodCallVoidFinishedSuccessfully
