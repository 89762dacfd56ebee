/*
 * Zero-argument singleton function object; invoke calls
 * Injections.onMethodCallVoidFinishedSuccessfully and returns Unit.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import kotlin.reflect.KFunction0

import sun.nio.ch.lincheck.Injections

@Suppress("FunctionName", "UNUSED")
internal object LincheckClassVisitorMethodCallTransformerVisitMethodInsnClosure1x5x2 : KFunction0<Unit> by Injections::onMethodCallVoidFinishedSuccessfully
