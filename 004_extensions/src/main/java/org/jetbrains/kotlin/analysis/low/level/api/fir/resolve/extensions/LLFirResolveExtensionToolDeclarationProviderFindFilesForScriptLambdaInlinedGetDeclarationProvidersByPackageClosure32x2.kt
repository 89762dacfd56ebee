/*
 * Predicate that accepts a resolve-extension file when the script name NameUtils computes from its
 * file name equals the last segment of scriptFqName, compared as Name values rather than strings.
 */
package org.jetbrains.kotlin.analysis.low.level.api.fir.resolve.extensions

import org.jetbrains.kotlin.analysis.api.resolve.extensions.KtResolveExtensionFile
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.NameUtils

class LLFirResolveExtensionToolDeclarationProviderFindFilesForScriptLambdaInlinedGetDeclarationProvidersByPackageClosure32x2(private val scriptFqName: FqName) : Function1<KtResolveExtensionFile, Boolean> {
    override fun invoke(it: KtResolveExtensionFile): Boolean {
        return scriptFqName.shortName() == NameUtils.getScriptNameForFile(it.fileName)
    }
}
