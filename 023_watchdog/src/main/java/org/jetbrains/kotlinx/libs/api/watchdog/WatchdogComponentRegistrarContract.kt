/*
 * Contract for registering compiler extensions into extension storage, with the compiler
 * configuration available while registering.
 */
package org.jetbrains.kotlinx.libs.api.watchdog

import org.jetbrains.kotlin.compiler.plugin.CompilerPluginRegistrar
import org.jetbrains.kotlin.config.CompilerConfiguration

interface WatchdogComponentRegistrarContract {
    fun CompilerPluginRegistrar.ExtensionStorage.registerExtensions(configuration: CompilerConfiguration)
}
