/*
 * Exposes K2JVMCompilerArguments.defaultScriptExtension as a mutable property reference, reporting
 * its name, owner class and getter signature, and reading or writing it on a passed receiver.
 */
package org.jetbrains.kotlin.scripting.compiler.plugin.impl

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import org.jetbrains.kotlin.cli.common.arguments.K2JVMCompilerArguments

// Property reference K2JVMCompilerArguments::defaultScriptExtension
internal object IgnoredGenerallyDefaultScriptExtensionReference : MutablePropertyReference1() {
    override val name: String
        get() = "defaultScriptExtension"

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(K2JVMCompilerArguments::class.java)

    override fun getSignature(): String = "getDefaultScriptExtension()Ljava/lang/String;"

    /**
     * A receiver of any other type fails the cast with ClassCastException.
     */
    override fun get(receiver: Any?): Any? = (receiver as K2JVMCompilerArguments).defaultScriptExtension

    /**
     * The value must be a String or null, or its cast throws.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as K2JVMCompilerArguments).defaultScriptExtension = value as String?
    }
}
