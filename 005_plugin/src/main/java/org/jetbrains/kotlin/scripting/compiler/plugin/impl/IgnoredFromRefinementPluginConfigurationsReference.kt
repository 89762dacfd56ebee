/*
 * Wraps K2JVMCompilerArguments.pluginConfigurations as a mutable property reference object; get
 * returns the stored array and set replaces it.
 */
package org.jetbrains.kotlin.scripting.compiler.plugin.impl

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import org.jetbrains.kotlin.cli.common.arguments.K2JVMCompilerArguments

// Property reference K2JVMCompilerArguments::pluginConfigurations
internal object IgnoredFromRefinementPluginConfigurationsReference : MutablePropertyReference1() {
    override val name: String
        get() = "pluginConfigurations"

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(K2JVMCompilerArguments::class.java)

    override fun getSignature(): String = "getPluginConfigurations()[Ljava/lang/String;"

    /**
     * Returns the stored array as Any?; it may be null, since set accepts and stores null.
     */
    override fun get(receiver: Any?): Any? = (receiver as K2JVMCompilerArguments).pluginConfigurations

    /**
     * Accepts null or a String array; the cast warning is suppressed because of the array's
     * generic type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun set(receiver: Any?, value: Any?) {
        (receiver as K2JVMCompilerArguments).pluginConfigurations = value as Array<String>?
    }
}
