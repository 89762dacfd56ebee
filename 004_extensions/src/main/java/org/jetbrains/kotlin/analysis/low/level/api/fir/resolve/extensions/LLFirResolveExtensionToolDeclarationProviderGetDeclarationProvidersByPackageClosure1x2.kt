/*
 * Mapping function that turns each resolve-extension file into a
 * FileBasedKotlinDeclarationProvider by delegating to createDeclarationProviderByFile on the held
 * provider; it keeps no state other than that provider.
 */
package org.jetbrains.kotlin.analysis.low.level.api.fir.resolve.extensions

import org.jetbrains.kotlin.analysis.api.resolve.extensions.KtResolveExtensionFile
import org.jetbrains.kotlin.analysis.providers.impl.declarationProviders.FileBasedKotlinDeclarationProvider

class LLFirResolveExtensionToolDeclarationProviderGetDeclarationProvidersByPackageClosure1x2(private val provider: LLFirResolveExtensionToolDeclarationProvider) : Function1<KtResolveExtensionFile, FileBasedKotlinDeclarationProvider> {
    override fun invoke(it: KtResolveExtensionFile): FileBasedKotlinDeclarationProvider {
        return provider.createDeclarationProviderByFile(it)
    }
}
