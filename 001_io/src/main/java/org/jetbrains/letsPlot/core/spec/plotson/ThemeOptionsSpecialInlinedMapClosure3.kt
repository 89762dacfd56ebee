/*
 * Maps a nullable ThemeOptions.Element property of an Options object onto its properties entry
 * named by key, reading and writing that entry directly.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ThemeOptionsSpecialInlinedMapClosure3(
    private val key: String
) : ReadWriteProperty<Options, ThemeOptions.Element?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): ThemeOptions.Element? {
        // Anything other than an Element or null under key throws ClassCastException here.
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
