/*
 * Singleton reference to K2JVMCompilerArguments.noReflect that lets generic property-reference
 * code get or set the flag on a given arguments object.
 */
package org.jetbrains.kotlin.scripting.compiler.plugin.impl

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import org.jetbrains.kotlin.cli.common.arguments.K2JVMCompilerArguments

// Property reference K2JVMCompilerArguments::noReflect
internal object IgnoredFromRefinementNoReflectReference : MutablePropertyReference1() {
    override val name: String
        get() = "noReflect"

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(K2JVMCompilerArguments::class.java)

    override fun getSignature(): String = "getNoReflect()Z"

    /**
     * The Boolean comes back boxed as Any?.
     */
    override fun get(receiver: Any?): Any? = (receiver as K2JVMCompilerArguments).noReflect

    /**
     * Only Boolean values pass the cast; null or any other type throws.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as K2JVMCompilerArguments).noReflect = value as Boolean
    }
}
