/*
 * Mutable property reference to K2JVMCompilerArguments.version, which here is a Boolean flag
 * rather than a version string.
 */
package org.jetbrains.kotlin.scripting.compiler.plugin.impl

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import org.jetbrains.kotlin.cli.common.arguments.K2JVMCompilerArguments

// Property reference K2JVMCompilerArguments::version
internal object IgnoredGenerallyVersionReference : MutablePropertyReference1() {
    override val name: String
        get() = "version"

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(K2JVMCompilerArguments::class.java)

    /**
     * The Z in the descriptor matches the Boolean getter.
     */
    override fun getSignature(): String = "getVersion()Z"

    override fun get(receiver: Any?): Any? = (receiver as K2JVMCompilerArguments).version

    /**
     * Null or non-Boolean values fail the cast and are never stored.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as K2JVMCompilerArguments).version = value as Boolean
    }
}
