/*
 * Predicate that narrows resolve-extension files to those that may hold classId's top-level
 * classifier, checking only its outermost short name; a true answer still leaves the actual
 * declaration to be found afterwards.
 */
package org.jetbrains.kotlin.analysis.low.level.api.fir.resolve.extensions

import org.jetbrains.kotlin.analysis.api.resolve.extensions.KtResolveExtensionFile
import org.jetbrains.kotlin.name.ClassId

class LLFirResolveExtensionToolDeclarationProviderGetClassLikeDeclarationByClassIdLambdaInlinedGetDeclarationProvidersByPackageClosure2x1(private val classId: ClassId) : Function1<KtResolveExtensionFile, Boolean> {
    override fun invoke(it: KtResolveExtensionFile): Boolean {
        return it.mayHaveTopLevelClassifier(classId.getTopLevelShortClassName())
    }
}
