/*
 * Backs a nullable GeomKind property of Options with the entry stored under a fixed key in its
 * properties.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import org.jetbrains.letsPlot.core.plot.base.GeomKind
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LayerOptionsSpecialInlinedMapClosure(
    private val key: String
) : ReadWriteProperty<Options, GeomKind?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): GeomKind? {
        // A null entry gives null, and any other entry that is not a GeomKind throws
        // ClassCastException.
        return thisRef.properties.get(key) as GeomKind?
    }

    override fun setValue(thisRef: Options, property: KProperty<*>, value: GeomKind?) {
        thisRef.properties[key] = value
    }
}
