/*
 * Mutable property reference to K2JVMCompilerArguments.pluginClasspaths, an array-typed argument,
 * so callers can read or replace the whole array through one object.
 */
package org.jetbrains.kotlin.scripting.compiler.plugin.impl

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import org.jetbrains.kotlin.cli.common.arguments.K2JVMCompilerArguments

// Property reference K2JVMCompilerArguments::pluginClasspaths
internal object IgnoredFromRefinementPluginClasspathsReference : MutablePropertyReference1() {
    override val name: String
        get() = "pluginClasspaths"

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(K2JVMCompilerArguments::class.java)

    /**
     * The descriptor ends in [Ljava/lang/String;, which means the getter returns a String array.
     */
    override fun getSignature(): String = "getPluginClasspaths()[Ljava/lang/String;"

    override fun get(receiver: Any?): Any? = (receiver as K2JVMCompilerArguments).pluginClasspaths

    /**
     * The suppression silences the warning on the generic array cast below; a null value is stored
     * as-is.
     */
    @Suppress("UNCHECKED_CAST")
    override fun set(receiver: Any?, value: Any?) {
        (receiver as K2JVMCompilerArguments).pluginClasspaths = value as Array<String>?
    }
}
