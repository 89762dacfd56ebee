/*
 * Five-argument singleton function object forwarding a nullable object, two Strings, an Int and a
 * nullable array, unchanged and in order, to Injections.beforeMethodCall.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import kotlin.reflect.KFunction5

import sun.nio.ch.lincheck.Injections

@Suppress("FunctionName", "UNUSED")
internal object LincheckClassVisitorMethodCallTransformerVisitMethodInsnClosure1x5x1 : KFunction5<@JvmSuppressWildcards Any?, @JvmSuppressWildcards String, @JvmSuppressWildcards String, @JvmSuppressWildcards Int, @JvmSuppressWildcards Array<Any?>?, Unit> by Injections::beforeMethodCall
