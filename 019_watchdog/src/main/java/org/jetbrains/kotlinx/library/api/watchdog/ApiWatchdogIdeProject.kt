package org.jetbrains.kotlinx.library.api.watchdog

import java.io.Serializable

/** The IDE project that a report's links open. */
@InternalWatchdogApi
public data class ApiWatchdogIdeProject(
    val name: String,
    val rootDirectory: String,
) : Serializable
