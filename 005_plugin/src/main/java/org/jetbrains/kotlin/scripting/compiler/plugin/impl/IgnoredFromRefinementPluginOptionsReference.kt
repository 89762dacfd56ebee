/*
 * Mutable property reference for K2JVMCompilerArguments.pluginOptions with the same shape as the
 * other plugin array references: a name, owner, getter signature, get and set.
 */
package org.jetbrains.kotlin.scripting.compiler.plugin.impl

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import org.jetbrains.kotlin.cli.common.arguments.K2JVMCompilerArguments

// Property reference K2JVMCompilerArguments::pluginOptions
internal object IgnoredFromRefinementPluginOptionsReference : MutablePropertyReference1() {
    /**
     * This must equal the name of the property that get and set use.
     */
    override val name: String
        get() = "pluginOptions"

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(K2JVMCompilerArguments::class.java)

    override fun getSignature(): String = "getPluginOptions()[Ljava/lang/String;"

    override fun get(receiver: Any?): Any? = (receiver as K2JVMCompilerArguments).pluginOptions

    /**
     * Any value that is neither null nor a String array fails the cast.
     */
    @Suppress("UNCHECKED_CAST")
    override fun set(receiver: Any?, value: Any?) {
        (receiver as K2JVMCompilerArguments).pluginOptions = value as Array<String>?
    }
}
