package org.jetbrains.kotlinx.libs.api.watchdog.fir

import org.jetbrains.kotlin.fir.declarations.FirProperty

// FirProperty exposes isLocal directly.
fun FirProperty.isLocalCompat(): Boolean = isLocal
