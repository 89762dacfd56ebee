/*
 * Predicate that keeps resolve-extension files that may contain the outermost classifier of
 * classId; for a nested class the top-level name is checked, and true only means the file may have
 * it.
 */
package org.jetbrains.kotlin.analysis.low.level.api.fir.resolve.extensions

import org.jetbrains.kotlin.analysis.api.resolve.extensions.KtResolveExtensionFile
import org.jetbrains.kotlin.name.ClassId

class LLFirResolveExtensionToolDeclarationProviderGetAllClassesByClassIdLambdaInlinedGetDeclarationProvidersByPackageClosure5x1(private val classId: ClassId) : Function1<KtResolveExtensionFile, Boolean> {
    override fun invoke(it: KtResolveExtensionFile): Boolean {
        return it.mayHaveTopLevelClassifier(classId.getTopLevelShortClassName())
    }
}
