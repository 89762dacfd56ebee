/*
 * Predicate that forwards each file to the stored filter and returns its answer unchanged, adding
 * no checks of its own.
 */
package org.jetbrains.kotlin.analysis.low.level.api.fir.resolve.extensions

import org.jetbrains.kotlin.analysis.api.resolve.extensions.KtResolveExtensionFile

class LLFirResolveExtensionToolDeclarationProviderGetDeclarationProvidersByPackageClosure1x1(private val filter: (KtResolveExtensionFile) -> Boolean) : (KtResolveExtensionFile) -> Boolean {
    override fun invoke(it: KtResolveExtensionFile): Boolean = filter.invoke(it)
}
