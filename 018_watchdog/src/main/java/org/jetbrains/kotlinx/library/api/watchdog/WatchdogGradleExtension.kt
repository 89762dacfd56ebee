/*
 * Creates a severity property on an ObjectFactory whose convention defaults to ERROR unless
 * another default is given.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

private fun ObjectFactory.severityProperty(
    default: WatchdogSeverity = WatchdogSeverity.ERROR,
): Property<WatchdogSeverity> = property(WatchdogSeverity::class.java).convention(default)
