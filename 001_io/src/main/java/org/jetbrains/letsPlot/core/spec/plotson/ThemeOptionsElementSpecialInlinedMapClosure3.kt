/*
 * Backs a nullable Color property of an Options object with the entry under key in that object's
 * properties map, reading and writing it directly.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import org.jetbrains.letsPlot.commons.values.Color
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ThemeOptionsElementSpecialInlinedMapClosure3(
    private val key: String
) : ReadWriteProperty<Options, Color?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): Color? {
        // A stored value of any other type makes this cast throw ClassCastException.
        return thisRef.properties[key] as Color?
    }

    override fun setValue(
        thisRef: Options,
        property: KProperty<*>,
        value: Color?
    ) {
        thisRef.properties[key] = value
    }
}
