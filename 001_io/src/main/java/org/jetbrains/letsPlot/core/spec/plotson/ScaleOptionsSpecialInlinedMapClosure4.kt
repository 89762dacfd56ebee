/*
 * Delegate that maps a nullable String property onto the properties entry under key of the Options
 * passed in.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ScaleOptionsSpecialInlinedMapClosure4(private val key: String) : ReadWriteProperty<Options, String?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): String? {
        // Null comes back for a missing key, and a value of another type fails the cast.
        return (thisRef.properties[key]) as String?
    }

    override fun setValue(thisRef: Options, property: KProperty<*>, value: String?) {
        thisRef.properties[key] = value
    }
}
