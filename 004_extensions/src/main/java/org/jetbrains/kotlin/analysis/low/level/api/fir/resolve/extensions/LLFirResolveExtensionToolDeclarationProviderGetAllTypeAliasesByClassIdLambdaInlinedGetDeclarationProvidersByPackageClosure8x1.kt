/*
 * Predicate that keeps resolve-extension files that may declare the top-level classifier named by
 * classId; only the outermost short name is checked, so package and nesting are not compared here.
 */
package org.jetbrains.kotlin.analysis.low.level.api.fir.resolve.extensions

import org.jetbrains.kotlin.analysis.api.resolve.extensions.KtResolveExtensionFile
import org.jetbrains.kotlin.name.ClassId

class LLFirResolveExtensionToolDeclarationProviderGetAllTypeAliasesByClassIdLambdaInlinedGetDeclarationProvidersByPackageClosure8x1(private val classId: ClassId) : Function1<KtResolveExtensionFile, Boolean> {
    override fun invoke(it: KtResolveExtensionFile): Boolean {
        return it.mayHaveTopLevelClassifier(classId.getTopLevelShortClassName())
    }
}
