/*
 * Predicate that keeps resolve-extension files that may declare a top-level callable with
 * callableId's callable name; only that name is passed, so the package and class parts of
 * callableId are not checked here.
 */
package org.jetbrains.kotlin.analysis.low.level.api.fir.resolve.extensions

import org.jetbrains.kotlin.analysis.api.resolve.extensions.KtResolveExtensionFile
import org.jetbrains.kotlin.name.CallableId

class LLFirResolveExtensionToolDeclarationProviderGetTopLevelCallableFilesLambdaInlinedGetDeclarationProvidersByPackageClosure20x1(private val callableId: CallableId) : Function1<KtResolveExtensionFile, Boolean> {
    override fun invoke(it: KtResolveExtensionFile): Boolean {
        return it.mayHaveTopLevelCallable(callableId.callableName)
    }
}
