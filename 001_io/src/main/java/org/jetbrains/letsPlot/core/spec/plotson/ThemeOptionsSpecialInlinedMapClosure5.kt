/*
 * Maps a nullable ThemeOptions.Element property of an Options object onto the properties entry
 * named by key, keeping only that key itself.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ThemeOptionsSpecialInlinedMapClosure5(
    private val key: String
) : ReadWriteProperty<Options, ThemeOptions.Element?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): ThemeOptions.Element? {
        // A stored value that is not an Element throws ClassCastException on this read.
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
