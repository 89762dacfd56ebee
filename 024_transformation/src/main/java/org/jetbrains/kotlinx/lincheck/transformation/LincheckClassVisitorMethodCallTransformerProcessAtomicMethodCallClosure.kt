/*
 * Five-argument singleton function object whose invoke forwards a nullable object, two Strings, an
 * Int and a nullable array, unchanged and in that order, to Injections.beforeAtomicMethodCall.
 */
package org.jetbrains.kotlinx.lincheck.transformation

import kotlin.reflect.KFunction5

import sun.nio.ch.lincheck.Injections

@Suppress("FunctionName", "UNUSED")
internal object LincheckClassVisitorMethodCallTransformerProcessAtomicMethodCallClosure : KFunction5<@JvmSuppressWildcards Any?, @JvmSuppressWildcards String, @JvmSuppressWildcards String, @JvmSuppressWildcards Int, @JvmSuppressWildcards Array<Any?>?, Unit> by Injections::beforeAtomicMethodCall
