/*
 * Predicate that passes classId's top-level short class name to mayHaveTopLevelClassifier and
 * returns that answer, so a nested class is looked up through its outermost containing class.
 */
package org.jetbrains.kotlin.analysis.low.level.api.fir.resolve.extensions

import org.jetbrains.kotlin.analysis.api.resolve.extensions.KtResolveExtensionFile
import org.jetbrains.kotlin.name.ClassId

class LLFirResolveExtensionToolDeclarationProviderGetAllClassesByClassIdLambdaInlinedGetDeclarationProvidersByPackageClosure5x2(private val classId: ClassId) : Function1<KtResolveExtensionFile, Boolean> {
    override fun invoke(it: KtResolveExtensionFile): Boolean {
        return it.mayHaveTopLevelClassifier(classId.getTopLevelShortClassName())
    }
}
