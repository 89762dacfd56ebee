/*
 * Exposes K2JVMCompilerArguments.destination as a mutable property reference, so one object can
 * get or set that String argument on any arguments instance.
 */
package org.jetbrains.kotlin.scripting.compiler.plugin.impl

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import org.jetbrains.kotlin.cli.common.arguments.K2JVMCompilerArguments

// Property reference K2JVMCompilerArguments::destination
internal object IgnoredGenerallyDestinationReference : MutablePropertyReference1() {
    override val name: String
        get() = "destination"

    /**
     * The owner resolves to the KClass of K2JVMCompilerArguments, the class that declares the
     * property.
     */
    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(K2JVMCompilerArguments::class.java)

    override fun getSignature(): String = "getDestination()Ljava/lang/String;"

    override fun get(receiver: Any?): Any? = (receiver as K2JVMCompilerArguments).destination

    /**
     * Null is a legal value here and is stored as-is.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as K2JVMCompilerArguments).destination = value as String?
    }
}
