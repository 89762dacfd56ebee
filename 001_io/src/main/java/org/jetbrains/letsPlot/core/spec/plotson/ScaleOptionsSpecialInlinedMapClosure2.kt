/*
 * Delegate that reads and writes a nullable Aes property as the entry under key in the properties
 * of the given Options.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

import org.jetbrains.letsPlot.core.plot.base.Aes

class ScaleOptionsSpecialInlinedMapClosure2(private val key: String) : ReadWriteProperty<Options, Aes<*>?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): Aes<*>? {
        // Only the Aes class is checked here; its type argument is erased, and a missing key gives
        // null.
        return (thisRef.properties[key]) as Aes<*>?
    }

    override fun setValue(thisRef: Options, property: KProperty<*>, value: Aes<*>?) {
        thisRef.properties[key] = value
    }
}
