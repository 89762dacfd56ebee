/*
 * Delegate that exposes the raw properties entry under key of the given Options, with no type
 * check on reads or writes.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ScaleOptionsSpecialInlinedMapClosure5(private val key: String) : ReadWriteProperty<Options, Any?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): Any? {
        // Whatever is stored is returned as is, and a missing key gives null.
        return thisRef.properties[key]
    }

    override fun setValue(thisRef: Options, property: KProperty<*>, value: Any?) {
        thisRef.properties[key] = value
    }
}
