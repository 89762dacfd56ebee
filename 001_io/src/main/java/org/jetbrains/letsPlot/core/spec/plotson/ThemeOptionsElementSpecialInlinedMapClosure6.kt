/*
 * Backs a nullable String property of an Options object with its properties entry under key; the
 * delegate stores nothing but that key.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ThemeOptionsElementSpecialInlinedMapClosure6(
    private val key: String
) : ReadWriteProperty<Options, String?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): String? {
        return thisRef.properties[key] as String?
    }

    override fun setValue(
        thisRef: Options,
        property: KProperty<*>,
        value: String?
    ) {
        // Assigning null writes null under key through the indexed set.
        thisRef.properties[key] = value
    }
}
