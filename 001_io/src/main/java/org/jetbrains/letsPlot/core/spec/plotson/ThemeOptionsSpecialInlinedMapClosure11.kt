/*
 * Backs a nullable ThemeOptions.Flavor property of an Options object with the entry under key in
 * its properties map, reading and writing it in place.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ThemeOptionsSpecialInlinedMapClosure11(
    private val key: String
) : ReadWriteProperty<Options, ThemeOptions.Flavor?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): ThemeOptions.Flavor? {
        // Anything other than a Flavor or null under key throws ClassCastException here.
        return thisRef.properties[key] as ThemeOptions.Flavor?
    }

    override fun setValue(
        thisRef: Options,
        property: KProperty<*>,
        value: ThemeOptions.Flavor?
    ) {
        thisRef.properties[key] = value
    }
}
