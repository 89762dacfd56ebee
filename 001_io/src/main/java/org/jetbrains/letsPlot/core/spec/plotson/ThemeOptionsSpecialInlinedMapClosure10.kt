/*
 * Maps a nullable ThemeOptions.Element property of an Options object onto its properties entry
 * under key, so reads return what the last write stored.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ThemeOptionsSpecialInlinedMapClosure10(
    private val key: String
) : ReadWriteProperty<Options, ThemeOptions.Element?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): ThemeOptions.Element? {
        // A value of another type under key, such as a plain map, fails this cast.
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
