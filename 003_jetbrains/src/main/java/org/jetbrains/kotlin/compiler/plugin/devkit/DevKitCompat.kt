/*
 * Marks a source element as plugin-generated via fakeElementCompat, with a kind derived from the
 * optional marker and an offset strategy.
 */
package org.jetbrains.kotlin.compiler.plugin.devkit

import org.jetbrains.kotlin.KtSourceElement

@Suppress("NOTHING_TO_INLINE")
public inline fun KtSourceElement.pluginGenerated(
    marker: Any? = null,
    offsetStrategy: KtSourceElementOffsetStrategy = KtSourceElementOffsetStrategy.Default,
): KtSourceElement {
    return fakeElementCompat(this, marker.pluginGeneratedSourceElementKind(), offsetStrategy)
}
