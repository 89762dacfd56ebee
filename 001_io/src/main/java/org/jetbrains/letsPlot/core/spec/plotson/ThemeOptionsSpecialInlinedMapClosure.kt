/*
 * Backs a nullable ThemeOptions.ThemeName property of an Options object with the entry under key
 * in its properties map, reading and writing it directly.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ThemeOptionsSpecialInlinedMapClosure(
    private val key: String
) : ReadWriteProperty<Options, ThemeOptions.ThemeName?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): ThemeOptions.ThemeName? {
        // Anything other than a ThemeName or null under key throws ClassCastException on this
        // cast.
        return thisRef.properties[key] as ThemeOptions.ThemeName?
    }

    override fun setValue(
        thisRef: Options,
        property: KProperty<*>,
        value: ThemeOptions.ThemeName?
    ) {
        thisRef.properties[key] = value
    }
}
