/*
 * Predicate that asks each resolve-extension file whether it may declare the top-level classifier
 * named by the outermost short class name of classId, returning that answer unchanged.
 */
package org.jetbrains.kotlin.analysis.low.level.api.fir.resolve.extensions

import org.jetbrains.kotlin.analysis.api.resolve.extensions.KtResolveExtensionFile
import org.jetbrains.kotlin.name.ClassId

class LLFirResolveExtensionToolDeclarationProviderGetAllTypeAliasesByClassIdLambdaInlinedGetDeclarationProvidersByPackageClosure8x2(private val classId: ClassId) : Function1<KtResolveExtensionFile, Boolean> {
    override fun invoke(it: KtResolveExtensionFile): Boolean {
        return it.mayHaveTopLevelClassifier(classId.getTopLevelShortClassName())
    }
}
