/*
 * Delegated property that maps a nullable String on Options to the entry stored under one key in
 * its properties.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LayerOptionsSpecialInlinedMapClosure10(
    private val key: String
) : ReadWriteProperty<Options, String?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): String? {
        // A null entry comes back as null, and a non-String entry makes this cast throw.
        return thisRef.properties.get(key) as String?
    }

    override fun setValue(thisRef: Options, property: KProperty<*>, value: String?) {
        thisRef.properties[key] = value
    }
}
