/*
 * Binds a nullable PointShape property of Options to the entry stored under key in its properties.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import org.jetbrains.letsPlot.core.plot.base.render.point.PointShape
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LayerOptionsSpecialInlinedMapClosure20(
    private val key: String
) : ReadWriteProperty<Options, PointShape?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): PointShape? {
        // Null gives null, and any entry that is not a PointShape makes this cast throw
        // ClassCastException.
        return thisRef.properties.get(key) as PointShape?
    }

    override fun setValue(thisRef: Options, property: KProperty<*>, value: PointShape?) {
        thisRef.properties[key] = value
    }
}
