/*
 * Mutable property reference standing for K2JVMCompilerArguments::noStdlib, implemented directly
 * on MutablePropertyReference1 with a name, owner, signature, get and set.
 */
package org.jetbrains.kotlin.scripting.compiler.plugin.impl

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import org.jetbrains.kotlin.cli.common.arguments.K2JVMCompilerArguments

// Property reference K2JVMCompilerArguments::noStdlib
internal object IgnoredFromRefinementNoStdlibReference : MutablePropertyReference1() {
    override val name: String
        get() = "noStdlib"

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(K2JVMCompilerArguments::class.java)

    /**
     * Getter descriptor getNoStdlib()Z: no arguments and a boolean result.
     */
    override fun getSignature(): String = "getNoStdlib()Z"

    override fun get(receiver: Any?): Any? = (receiver as K2JVMCompilerArguments).noStdlib

    /**
     * The receiver and value types are checked only by these casts at call time; a wrong type or a
     * null value throws.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as K2JVMCompilerArguments).noStdlib = value as Boolean
    }
}
