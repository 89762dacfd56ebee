/*
 * Delegated Double? property whose value lives in the properties of the owning Options under key.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LayerOptionsSpecialInlinedMapClosure14(
    private val key: String
) : ReadWriteProperty<Options, Double?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): Double? {
        // Null passes through, while a stored Int, such as 3 instead of 3.0, throws
        // ClassCastException.
        return thisRef.properties.get(key) as Double?
    }

    override fun setValue(thisRef: Options, property: KProperty<*>, value: Double?) {
        thisRef.properties[key] = value
    }
}
