/*
 * Backs a nullable Boolean property with the entry under key in the owning Options' properties,
 * not with a field of its own.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LayerOptionsSpecialInlinedMapClosure8(private val key: String) : ReadWriteProperty<Options, Boolean?> {

    override fun getValue(thisRef: Options, property: KProperty<*>): Boolean? {
        // A stored null reads back as null, and a non-Boolean value throws ClassCastException.
        return thisRef.properties.get(key) as Boolean?

    }

    override fun setValue(thisRef: Options, property: KProperty<*>, value: Boolean?) {
        thisRef.properties.set(key, value)

    }
}
