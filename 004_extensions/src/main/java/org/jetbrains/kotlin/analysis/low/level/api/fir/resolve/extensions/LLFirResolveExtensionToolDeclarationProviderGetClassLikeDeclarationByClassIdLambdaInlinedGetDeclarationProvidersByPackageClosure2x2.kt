/*
 * Predicate that returns whether a resolve-extension file may have a top-level classifier named
 * after the outermost class in classId; nested names below that level play no part.
 */
package org.jetbrains.kotlin.analysis.low.level.api.fir.resolve.extensions

import org.jetbrains.kotlin.analysis.api.resolve.extensions.KtResolveExtensionFile
import org.jetbrains.kotlin.name.ClassId

class LLFirResolveExtensionToolDeclarationProviderGetClassLikeDeclarationByClassIdLambdaInlinedGetDeclarationProvidersByPackageClosure2x2(private val classId: ClassId) : Function1<KtResolveExtensionFile, Boolean> {
    override fun invoke(it: KtResolveExtensionFile): Boolean {
        return it.mayHaveTopLevelClassifier(classId.getTopLevelShortClassName())
    }
}
