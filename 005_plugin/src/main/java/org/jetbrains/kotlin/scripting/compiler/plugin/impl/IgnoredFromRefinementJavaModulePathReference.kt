/*
 * Wraps K2JVMCompilerArguments.javaModulePath in a mutable property reference object whose get and
 * set forward straight to that property.
 */
package org.jetbrains.kotlin.scripting.compiler.plugin.impl

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import org.jetbrains.kotlin.cli.common.arguments.K2JVMCompilerArguments

// Property reference K2JVMCompilerArguments::javaModulePath
internal object IgnoredFromRefinementJavaModulePathReference : MutablePropertyReference1() {
    /**
     * Reported as the reference's name, so it must equal the property's name.
     */
    override val name: String
        get() = "javaModulePath"

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(K2JVMCompilerArguments::class.java)

    override fun getSignature(): String = "getJavaModulePath()Ljava/lang/String;"

    override fun get(receiver: Any?): Any? = (receiver as K2JVMCompilerArguments).javaModulePath

    /**
     * A non-String value fails the cast; null is accepted because the property is nullable.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as K2JVMCompilerArguments).javaModulePath = value as String?
    }
}
