/*
 * Bundles three read-only strings describing one check: its title, docsUrl and message.
 */
package org.jetbrains.kotlinx.library.api.watchdog

class WatchdogCheckDescription(val title: String, val docsUrl: String, val message: String)
