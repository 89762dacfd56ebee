/*
 * Backs a nullable Double property of an Options object with the entry under key in its properties
 * map.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ThemeOptionsElementSpecialInlinedMapClosure4(
    private val key: String
) : ReadWriteProperty<Options, Double?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): Double? {
        // An Int stored there, such as 2 instead of 2.0, throws ClassCastException because the
        // cast does not convert numbers.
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
