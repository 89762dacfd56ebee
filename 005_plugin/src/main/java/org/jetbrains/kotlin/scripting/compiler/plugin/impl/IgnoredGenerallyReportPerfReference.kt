/*
 * Mutable property reference for the Boolean K2JVMCompilerArguments.reportPerf, so generic code
 * can toggle it on an arguments object.
 */
package org.jetbrains.kotlin.scripting.compiler.plugin.impl

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import org.jetbrains.kotlin.cli.common.arguments.K2JVMCompilerArguments

// Property reference K2JVMCompilerArguments::reportPerf
internal object IgnoredGenerallyReportPerfReference : MutablePropertyReference1() {
    override val name: String
        get() = "reportPerf"

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(K2JVMCompilerArguments::class.java)

    /**
     * The getter returns a boolean, hence the Z descriptor.
     */
    override fun getSignature(): String = "getReportPerf()Z"

    /**
     * Returns the Boolean, boxed as Any?.
     */
    override fun get(receiver: Any?): Any? = (receiver as K2JVMCompilerArguments).reportPerf

    /**
     * The value must be a non-null Boolean; null or any other type throws from the cast.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as K2JVMCompilerArguments).reportPerf = value as Boolean
    }
}
