/*
 * Delegated property exposing a nullable Map entry of Options.properties, read and written under
 * one key.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LayerOptionsSpecialInlinedMapClosure2(
    private val key: String
) : ReadWriteProperty<Options, Map<*, *>?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): Map<*, *>? {
        // The key and value types are not checked: the cast verifies only that the entry is a Map.
        return thisRef.properties.get(key) as Map<*, *>?
    }

    override fun setValue(thisRef: Options, property: KProperty<*>, value: Map<*, *>?) {
        thisRef.properties[key] = value
    }
}
