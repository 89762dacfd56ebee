/*
 * Backs a nullable StatOptions property with the entry stored under key in the owning Options'
 * properties, so each read and write goes through that store.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LayerOptionsSpecialInlinedMapClosure7(private val key: String) : ReadWriteProperty<Options, StatOptions?> {

    override fun getValue(thisRef: Options, property: KProperty<*>): StatOptions? {
        // A stored null reads back as null, and a value of any other type throws
        // ClassCastException here.
        return thisRef.properties.get(key) as StatOptions?

    }

    override fun setValue(thisRef: Options, property: KProperty<*>, value: StatOptions?) {
        thisRef.properties.set(key, value)

    }
}
