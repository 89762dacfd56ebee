/*
 * Lets code that expects a plain function from search scope to JvmPackagePartProvider get one
 * backed by a KotlinCoreEnvironment.
 */
package org.jetbrains.kotlin.scripting.compiler.plugin.repl

import com.intellij.psi.search.GlobalSearchScope

import org.jetbrains.kotlin.cli.jvm.compiler.JvmPackagePartProvider
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment

internal class PackagePartProviderFactory(
    private val environment: KotlinCoreEnvironment
) : (GlobalSearchScope) -> JvmPackagePartProvider {
    /**
     * Every call passes the given scope unchanged to the held environment.
     */
    override fun invoke(scope: GlobalSearchScope): JvmPackagePartProvider = environment.createPackagePartProvider(scope)
}
