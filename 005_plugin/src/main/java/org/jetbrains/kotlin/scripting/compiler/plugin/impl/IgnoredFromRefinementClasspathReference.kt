/*
 * Exposes K2JVMCompilerArguments.classpath as a mutable property reference object, so code that
 * takes a property reference can read and write that argument.
 */
package org.jetbrains.kotlin.scripting.compiler.plugin.impl

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import org.jetbrains.kotlin.cli.common.arguments.K2JVMCompilerArguments

// Property reference K2JVMCompilerArguments::classpath
internal object IgnoredFromRefinementClasspathReference : MutablePropertyReference1() {
    override val name: String
        get() = "classpath"

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(K2JVMCompilerArguments::class.java)

    /**
     * JVM descriptor of the getter: it takes no parameters and returns a String.
     */
    override fun getSignature(): String = "getClasspath()Ljava/lang/String;"

    override fun get(receiver: Any?): Any? = (receiver as K2JVMCompilerArguments).classpath

    /**
     * The receiver must be a K2JVMCompilerArguments or the cast throws; a null value is accepted
     * and stored because the property is nullable.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as K2JVMCompilerArguments).classpath = value as String?
    }
}
