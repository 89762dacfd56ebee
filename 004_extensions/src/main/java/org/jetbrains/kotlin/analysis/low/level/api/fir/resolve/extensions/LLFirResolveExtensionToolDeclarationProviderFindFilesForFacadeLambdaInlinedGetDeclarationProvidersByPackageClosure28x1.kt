/*
 * Predicate that matches a resolve-extension file to a facade class by comparing names as strings.
 */
package org.jetbrains.kotlin.analysis.low.level.api.fir.resolve.extensions

import org.jetbrains.kotlin.analysis.api.resolve.extensions.KtResolveExtensionFile
import org.jetbrains.kotlin.load.kotlin.PackagePartClassUtils
import org.jetbrains.kotlin.name.FqName

class LLFirResolveExtensionToolDeclarationProviderFindFilesForFacadeLambdaInlinedGetDeclarationProvidersByPackageClosure28x1(private val facadeFqName: FqName) : Function1<KtResolveExtensionFile, Boolean> {
    override fun invoke(it: KtResolveExtensionFile): Boolean {
        // The last segment of facadeFqName is compared with the part short name that
        // PackagePartClassUtils derives from the file name, so the package of facadeFqName is
        // never consulted.
        return facadeFqName.shortName().asString() == PackagePartClassUtils.getFilePartShortName(it.fileName)
    }
}
