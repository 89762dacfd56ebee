/*
 * Delegate that backs a nullable Boolean property with the entry under key in the properties of
 * whichever Options it is read from.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ScaleOptionsSpecialInlinedMapClosure15(private val key: String) : ReadWriteProperty<Options, Boolean?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): Boolean? {
        // A missing key reads as null, and a stored non-Boolean throws ClassCastException.
        return (thisRef.properties[key]) as Boolean?
    }

    override fun setValue(thisRef: Options, property: KProperty<*>, value: Boolean?) {
        thisRef.properties[key] = value
    }
}
