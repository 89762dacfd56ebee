/*
 * Predicate that picks the resolve-extension file backing a facade: the facade's short name, as a
 * string, must equal the file-part short name computed from the file name.
 */
package org.jetbrains.kotlin.analysis.low.level.api.fir.resolve.extensions

import org.jetbrains.kotlin.analysis.api.resolve.extensions.KtResolveExtensionFile
import org.jetbrains.kotlin.load.kotlin.PackagePartClassUtils
import org.jetbrains.kotlin.name.FqName

class LLFirResolveExtensionToolDeclarationProviderFindFilesForFacadeLambdaInlinedGetDeclarationProvidersByPackageClosure28x2(private val facadeFqName: FqName) : Function1<KtResolveExtensionFile, Boolean> {
    override fun invoke(it: KtResolveExtensionFile): Boolean {
        return facadeFqName.shortName().asString() == PackagePartClassUtils.getFilePartShortName(it.fileName)
    }
}
