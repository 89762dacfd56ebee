/*
 * Forwards compiler CLI option handling to a processor class, named by the subclass, that is
 * loaded from a versioned plugin class loader. The loader and reflective method handles are
 * resolved once on first use and cached as a pair of functions, and both public members route
 * through that pair.
 */
package org.jetbrains.kotlin.compiler.plugin.devkit

import org.jetbrains.kotlin.compiler.plugin.AbstractCliOption
import org.jetbrains.kotlin.compiler.plugin.CommandLineProcessor
import org.jetbrains.kotlin.config.CompilerConfiguration

public abstract class DevKitCommandLineProcessor(processorClass: String) : CommandLineProcessor {

    private val versionedProcessor by lazy {
        val loader = VersionedPluginClassLoading.resolve(
            pluginClass = this@DevKitCommandLineProcessor::class.java,
            pluginId = pluginId,
        )
        if (loader == null) {
            // With no loader, options are ignored and the option list is empty.
            return@lazy ({ _: AbstractCliOption, _: String, _: CompilerConfiguration -> } to { listOf<AbstractCliOption>() })
        }
        // The named class needs an accessible no-argument constructor.
        val clp = loader.loadClass(processorClass)
            .getDeclaredConstructor().newInstance()
        val processOption = clp::class.java.getMethod(
            "processOption",
            AbstractCliOption::class.java,
            String::class.java,
            CompilerConfiguration::class.java
        )
        val pluginOptions = clp::class.java.getMethod("getPluginOptions")

        Pair(
            { option: AbstractCliOption, value: String, configuration: CompilerConfiguration ->
                processOption.invoke(clp, option, value, configuration)
            },
            { pluginOptions.invoke(clp) as Collection<AbstractCliOption> }
        )
    }

    /**
     * getPluginOptions is invoked again on every read.
     */
    final override val pluginOptions: Collection<AbstractCliOption>
        get() = versionedProcessor.second.invoke()

    public final override fun processOption(option: AbstractCliOption, value: String, configuration: CompilerConfiguration) {
        versionedProcessor.first.invoke(option, value, configuration)
    }
}
