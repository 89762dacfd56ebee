/*
 * Mutable property reference to K2JVMCompilerArguments.disableStandardScript that reads and writes
 * the flag on the receiver passed in.
 */
package org.jetbrains.kotlin.scripting.compiler.plugin.impl

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import org.jetbrains.kotlin.cli.common.arguments.K2JVMCompilerArguments

// Property reference K2JVMCompilerArguments::disableStandardScript
internal object IgnoredGenerallyDisableStandardScriptReference : MutablePropertyReference1() {
    override val name: String
        get() = "disableStandardScript"

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(K2JVMCompilerArguments::class.java)

    /**
     * JVM descriptor of a getter that takes no parameters and returns a boolean.
     */
    override fun getSignature(): String = "getDisableStandardScript()Z"

    /**
     * The receiver must be a K2JVMCompilerArguments; anything else fails the cast.
     */
    override fun get(receiver: Any?): Any? = (receiver as K2JVMCompilerArguments).disableStandardScript

    /**
     * Non-Boolean values, or null, throw on the cast.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as K2JVMCompilerArguments).disableStandardScript = value as Boolean
    }
}
