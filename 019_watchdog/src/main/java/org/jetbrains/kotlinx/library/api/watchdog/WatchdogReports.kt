/*
 * Holds the on/off switch and the target file for a task's HTML and SARIF reports. The switches
 * are inputs, while the file properties are untracked. Only the derived outputs are declared, so
 * Gradle tracks a report file just when its report is enabled.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import javax.inject.Inject
import org.gradle.api.file.RegularFile
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile

abstract class WatchdogReports @Inject constructor(
    private val objectFactory: ObjectFactory,
) {
    /**
     * As an input, turning the report on or off makes the task out of date.
     */
    @get:Input
    abstract val html: Property<Boolean>

    /**
     * Internal because the location is declared through htmlOutput instead; sarifFile works the
     * same way through sarifOutput.
     */
    @get:Internal
    abstract val htmlFile: RegularFileProperty

    @get:Input
    abstract val sarif: Property<Boolean>

    @get:Internal
    abstract val sarifFile: RegularFileProperty

    // A disabled report maps to an empty file property, so no output file is declared.
    @get:OutputFile
    @get:Optional
    internal val htmlOutput: Provider<RegularFile>
        get() = html.flatMap { enabled -> if (enabled) htmlFile else objectFactory.fileProperty() }

    @get:OutputFile
    @get:Optional
    internal val sarifOutput: Provider<RegularFile>
        get() = sarif.flatMap { enabled -> if (enabled) sarifFile else objectFactory.fileProperty() }
}
