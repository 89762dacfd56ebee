/*
 * Backs a nullable Double property of an Options object with its properties entry under key, so
 * the map stays the single source of state.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ThemeOptionsElementSpecialInlinedMapClosure9(
    private val key: String
) : ReadWriteProperty<Options, Double?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): Double? {
        // A value of another numeric type under key throws ClassCastException here.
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
