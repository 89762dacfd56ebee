/*
 * Predicate that matches a resolve-extension file to a script by comparing the short name of
 * scriptFqName with the script name NameUtils derives from the file name; the package part is not
 * compared.
 */
package org.jetbrains.kotlin.analysis.low.level.api.fir.resolve.extensions

import org.jetbrains.kotlin.analysis.api.resolve.extensions.KtResolveExtensionFile
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.NameUtils

class LLFirResolveExtensionToolDeclarationProviderFindFilesForScriptLambdaInlinedGetDeclarationProvidersByPackageClosure32x1(private val scriptFqName: FqName) : Function1<KtResolveExtensionFile, Boolean> {
    override fun invoke(it: KtResolveExtensionFile): Boolean {
        return scriptFqName.shortName() == NameUtils.getScriptNameForFile(it.fileName)
    }
}
