/*
 * Backs a nullable PositionOptions property with the entry under key in the owning Options'
 * properties, reading and writing it directly.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Each instance is bound to one key, so two properties built with the same key share one entry.
 */
class LayerOptionsSpecialInlinedMapClosure9(private val key: String) : ReadWriteProperty<Options, PositionOptions?> {

    override fun getValue(thisRef: Options, property: KProperty<*>): PositionOptions? {
        // A stored value of another type throws ClassCastException.
        return thisRef.properties.get(key) as PositionOptions?

    }

    override fun setValue(thisRef: Options, property: KProperty<*>, value: PositionOptions?) {
        thisRef.properties.set(key, value)

    }
}
