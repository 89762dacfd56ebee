/*
 * Keeps a nullable Double property of Options in its properties under one fixed key.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LayerOptionsSpecialInlinedMapClosure13(
    private val key: String
) : ReadWriteProperty<Options, Double?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): Double? {
        // An Int or other non-Double entry is not converted, so the cast throws.
        return thisRef.properties.get(key) as Double?
    }

    override fun setValue(thisRef: Options, property: KProperty<*>, value: Double?) {
        thisRef.properties[key] = value
    }
}
