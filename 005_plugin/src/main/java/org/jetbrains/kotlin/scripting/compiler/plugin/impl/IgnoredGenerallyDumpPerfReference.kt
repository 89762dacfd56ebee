/*
 * Mutable property reference for K2JVMCompilerArguments.dumpPerf, a nullable String argument,
 * forwarding get and set to the property.
 */
package org.jetbrains.kotlin.scripting.compiler.plugin.impl

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import org.jetbrains.kotlin.cli.common.arguments.K2JVMCompilerArguments

// Property reference K2JVMCompilerArguments::dumpPerf
internal object IgnoredGenerallyDumpPerfReference : MutablePropertyReference1() {
    override val name: String
        get() = "dumpPerf"

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(K2JVMCompilerArguments::class.java)

    /**
     * Unlike reportPerf, this getter returns a String, so the descriptor ends in
     * Ljava/lang/String;.
     */
    override fun getSignature(): String = "getDumpPerf()Ljava/lang/String;"

    override fun get(receiver: Any?): Any? = (receiver as K2JVMCompilerArguments).dumpPerf

    /**
     * Null is accepted; non-String values fail the cast.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as K2JVMCompilerArguments).dumpPerf = value as String?
    }
}
