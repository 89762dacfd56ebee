/*
 * Yields true only when both the input and feedsReport are true. For example, true with
 * feedsReport false gives false.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import org.gradle.api.Transformer

private class CollectTransformer(
    private val feedsReport: Boolean
) : Transformer<Boolean, Boolean> {

    override fun transform(value: Boolean): Boolean = value && feedsReport
}
