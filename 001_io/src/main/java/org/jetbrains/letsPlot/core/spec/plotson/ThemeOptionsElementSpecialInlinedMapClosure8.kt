/*
 * Maps a nullable Double property of an Options object onto the properties entry named by key,
 * reading and writing it in place.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ThemeOptionsElementSpecialInlinedMapClosure8(
    private val key: String
) : ReadWriteProperty<Options, Double?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): Double? {
        // The cast only checks the type: 3 stored as Int throws, while 3.0 returns.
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
