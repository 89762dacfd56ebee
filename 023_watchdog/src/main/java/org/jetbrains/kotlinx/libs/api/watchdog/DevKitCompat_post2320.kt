package org.jetbrains.kotlinx.libs.api.watchdog
