/*
 * Predicate that keeps a resolve-extension file only when it declares at least one top-level
 * callable name; a file whose name set is empty is rejected.
 */
package org.jetbrains.kotlin.analysis.low.level.api.fir.resolve.extensions

import org.jetbrains.kotlin.analysis.api.resolve.extensions.KtResolveExtensionFile

class LLFirResolveExtensionToolDeclarationProviderFindFilesForFacadeByPackageLambdaInlinedGetDeclarationProvidersByPackageClosure25x1 : Function1<KtResolveExtensionFile, Boolean> {
    override fun invoke(it: KtResolveExtensionFile): Boolean {
        return it.topLevelCallableNames.isNotEmpty()
    }
}
