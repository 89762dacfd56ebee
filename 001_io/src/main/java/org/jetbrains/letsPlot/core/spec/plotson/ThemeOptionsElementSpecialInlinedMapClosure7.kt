/*
 * Backs a nullable Double property of an Options object with the entry under key in its properties
 * map.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ThemeOptionsElementSpecialInlinedMapClosure7(
    private val key: String
) : ReadWriteProperty<Options, Double?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): Double? {
        // A number stored as Int or Float rather than Double throws ClassCastException on this
        // read.
        return thisRef.properties[key] as Double?
    }

    override fun setValue(
        thisRef: Options,
        property: KProperty<*>,
        value: Double?
    ) {
        thisRef.properties[key] = value
    }
}
