/*
 * Backs a LineType? property of Options with the value kept in its properties under a fixed key.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import org.jetbrains.letsPlot.core.plot.base.render.linetype.LineType
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LayerOptionsSpecialInlinedMapClosure21(
    private val key: String
) : ReadWriteProperty<Options, LineType?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): LineType? {
        // The stored object must already be a LineType: nothing is parsed or converted, and the
        // cast throws otherwise.
        return thisRef.properties.get(key) as LineType?
    }

    override fun setValue(thisRef: Options, property: KProperty<*>, value: LineType?) {
        thisRef.properties[key] = value
    }
}
