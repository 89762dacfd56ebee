/*
 * Passes a true value through only while collect is false. collect is read at each call, so true
 * with collect true gives false.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import org.gradle.api.Transformer
import org.gradle.api.provider.Provider

private class ExposureCheckTransformer(
    private val collect: Provider<Boolean>
) : Transformer<Boolean, Boolean> {

    override fun transform(value: Boolean): Boolean = value && !collect.get()
}
