/*
 * Mutable property reference object for the Boolean flag K2JVMCompilerArguments.noJdk, forwarding
 * reads and writes to the property.
 */
package org.jetbrains.kotlin.scripting.compiler.plugin.impl

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import org.jetbrains.kotlin.cli.common.arguments.K2JVMCompilerArguments

// Property reference K2JVMCompilerArguments::noJdk
internal object IgnoredFromRefinementNoJdkReference : MutablePropertyReference1() {
    override val name: String
        get() = "noJdk"

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(K2JVMCompilerArguments::class.java)

    /**
     * The descriptor "Z" marks a boolean return, matching the non-null Boolean property.
     */
    override fun getSignature(): String = "getNoJdk()Z"

    override fun get(receiver: Any?): Any? = (receiver as K2JVMCompilerArguments).noJdk

    /**
     * The value is cast to a non-null Boolean, so passing null fails here rather than being
     * stored.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as K2JVMCompilerArguments).noJdk = value as Boolean
    }
}
