/*
 * Binds a nullable Boolean property of Options to the entry in its properties named by key, for
 * both get and set.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LayerOptionsSpecialInlinedMapClosure11(
    private val key: String
) : ReadWriteProperty<Options, Boolean?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): Boolean? {
        // An entry of any other type throws ClassCastException on read.
        return thisRef.properties.get(key) as Boolean?
    }

    override fun setValue(thisRef: Options, property: KProperty<*>, value: Boolean?) {
        thisRef.properties[key] = value
    }
}
