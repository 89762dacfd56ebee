/*
 * Gives K2JVMCompilerArguments.jdkHome a singleton mutable property reference; each call casts the
 * untyped receiver and then uses the property directly.
 */
package org.jetbrains.kotlin.scripting.compiler.plugin.impl

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import org.jetbrains.kotlin.cli.common.arguments.K2JVMCompilerArguments

// Property reference K2JVMCompilerArguments::jdkHome
internal object IgnoredFromRefinementJdkHomeReference : MutablePropertyReference1() {
    override val name: String
        get() = "jdkHome"

    /**
     * The owner is the KClass of K2JVMCompilerArguments, resolved through
     * kotlin.jvm.internal.Reflection.
     */
    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(K2JVMCompilerArguments::class.java)

    override fun getSignature(): String = "getJdkHome()Ljava/lang/String;"

    /**
     * Any receiver that is not a K2JVMCompilerArguments fails the cast.
     */
    override fun get(receiver: Any?): Any? = (receiver as K2JVMCompilerArguments).jdkHome

    override fun set(receiver: Any?, value: Any?) {
        (receiver as K2JVMCompilerArguments).jdkHome = value as String?
    }
}
