/*
 * Contract for plugin command-line handling: it lists the accepted options and applies each given
 * option value to the compiler configuration.
 */
package org.jetbrains.kotlinx.libs.api.watchdog

import org.jetbrains.kotlin.compiler.plugin.AbstractCliOption
import org.jetbrains.kotlin.config.CompilerConfiguration

interface WatchdogCommandLineProcessorContract {
    val pluginOptions: Collection<AbstractCliOption>
    fun processOption(option: AbstractCliOption, value: String, configuration: CompilerConfiguration)
}
