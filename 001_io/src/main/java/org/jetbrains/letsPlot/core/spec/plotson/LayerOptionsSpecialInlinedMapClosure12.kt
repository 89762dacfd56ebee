/*
 * Delegate that stores a nullable String in Options.properties under key and casts it back on
 * read.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LayerOptionsSpecialInlinedMapClosure12(
    private val key: String
) : ReadWriteProperty<Options, String?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): String? {
        // A null entry gives null, and an entry of any other type fails the cast.
        return thisRef.properties.get(key) as String?
    }

    override fun setValue(thisRef: Options, property: KProperty<*>, value: String?) {
        thisRef.properties[key] = value
    }
}
