/*
 * Delegate that backs a nullable String property with the Options properties entry under key,
 * holding no state besides that key.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ScaleOptionsSpecialInlinedMapClosure3(private val key: String) : ReadWriteProperty<Options, String?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): String? {
        // An absent entry reads as null; any non-String value throws ClassCastException.
        return (thisRef.properties[key]) as String?
    }

    override fun setValue(thisRef: Options, property: KProperty<*>, value: String?) {
        thisRef.properties[key] = value
    }
}
