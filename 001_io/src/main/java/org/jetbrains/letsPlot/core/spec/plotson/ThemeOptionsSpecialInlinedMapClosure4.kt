/*
 * Backs a nullable ThemeOptions.Element property of an Options object with its properties entry
 * under key, so every access goes through that map.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ThemeOptionsSpecialInlinedMapClosure4(
    private val key: String
) : ReadWriteProperty<Options, ThemeOptions.Element?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): ThemeOptions.Element? {
        // A value of another type under key fails this cast with ClassCastException.
        return thisRef.properties[key] as ThemeOptions.Element?
    }

    override fun setValue(
        thisRef: Options,
        property: KProperty<*>,
        value: ThemeOptions.Element?
    ) {
        thisRef.properties[key] = value
    }
}
