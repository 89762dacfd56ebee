/*
 * Maps a nullable String property of an Options object onto the properties entry named by key, so
 * the map stays the only state.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ThemeOptionsElementSpecialInlinedMapClosure5(
    private val key: String
) : ReadWriteProperty<Options, String?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): String? {
        // A non-String value under key fails this cast with ClassCastException.
        return thisRef.properties[key] as String?
    }

    override fun setValue(
        thisRef: Options,
        property: KProperty<*>,
        value: String?
    ) {
        thisRef.properties[key] = value
    }
}
