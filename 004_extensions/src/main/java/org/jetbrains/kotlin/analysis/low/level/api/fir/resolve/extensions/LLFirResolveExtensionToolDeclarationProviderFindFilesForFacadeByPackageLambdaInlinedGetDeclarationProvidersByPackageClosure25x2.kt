/*
 * Predicate that accepts a resolve-extension file only if its set of top-level callable names is
 * non-empty, so files with no top-level functions or properties are skipped.
 */
package org.jetbrains.kotlin.analysis.low.level.api.fir.resolve.extensions

import org.jetbrains.kotlin.analysis.api.resolve.extensions.KtResolveExtensionFile

class LLFirResolveExtensionToolDeclarationProviderFindFilesForFacadeByPackageLambdaInlinedGetDeclarationProvidersByPackageClosure25x2 : Function1<KtResolveExtensionFile, Boolean> {
    override fun invoke(it: KtResolveExtensionFile): Boolean {
        return it.topLevelCallableNames.isNotEmpty()
    }
}
