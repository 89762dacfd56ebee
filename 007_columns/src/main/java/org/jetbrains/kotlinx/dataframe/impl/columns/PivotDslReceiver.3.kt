package org.jetbrains.kotlinx.dataframe.impl.columns

import org.jetbrains.kotlinx.dataframe.api.PivotDsl
import org.jetbrains.kotlinx.dataframe.impl.DataFrameReceiver

// The PivotDsl functions come from the interface's default implementations.
internal class PivotDslReceiver : DataFrameReceiver(), PivotDsl
