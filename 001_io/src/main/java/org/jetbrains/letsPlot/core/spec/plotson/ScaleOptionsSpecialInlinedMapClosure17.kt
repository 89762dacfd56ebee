/*
 * Delegate that stores a nullable GuideOptions property under key in the properties of the Options
 * instance passed to each call.
 */
package org.jetbrains.letsPlot.core.spec.plotson

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ScaleOptionsSpecialInlinedMapClosure17(private val key: String) : ReadWriteProperty<Options, GuideOptions?> {
    override fun getValue(thisRef: Options, property: KProperty<*>): GuideOptions? {
        // A missing key returns null; any non-GuideOptions value raises ClassCastException.
        return thisRef.properties[key] as GuideOptions?
    }

    override fun setValue(thisRef: Options, property: KProperty<*>, value: GuideOptions?) {
        thisRef.properties[key] = value
    }
}
