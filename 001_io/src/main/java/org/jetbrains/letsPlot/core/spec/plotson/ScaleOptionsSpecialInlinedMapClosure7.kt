/*
 * Delegate that stores a nullable List property as the Options properties entry under key, keeping
 * only the key itself.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ScaleOptionsSpecialInlinedMapClosure7(private val key: String) : ReadWriteProperty<Options, List<*>?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): List<*>? {
        // The star projection leaves the element types unchecked; an absent key reads as null.
        return (thisRef.properties[key]) as List<*>?
    }

    override fun setValue(thisRef: Options, property: KProperty<*>, value: List<*>?) {
        thisRef.properties[key] = value
    }
}
