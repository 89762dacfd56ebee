/*
 * Mutable property reference object for the Boolean
 * K2JVMCompilerArguments.disableDefaultScriptingPlugin; get and set cast their untyped arguments
 * and forward to the property.
 */
package org.jetbrains.kotlin.scripting.compiler.plugin.impl

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import org.jetbrains.kotlin.cli.common.arguments.K2JVMCompilerArguments

// Property reference K2JVMCompilerArguments::disableDefaultScriptingPlugin
internal object IgnoredGenerallyDisableDefaultScriptingPluginReference : MutablePropertyReference1() {
    /**
     * Both this name and the getter in getSignature follow the property, so renaming the property
     * means updating both strings.
     */
    override val name: String
        get() = "disableDefaultScriptingPlugin"

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(K2JVMCompilerArguments::class.java)

    override fun getSignature(): String = "getDisableDefaultScriptingPlugin()Z"

    override fun get(receiver: Any?): Any? = (receiver as K2JVMCompilerArguments).disableDefaultScriptingPlugin

    /**
     * Any value other than a Boolean, including null, fails the cast.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as K2JVMCompilerArguments).disableDefaultScriptingPlugin = value as Boolean
    }
}
