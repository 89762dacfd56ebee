package org.jetbrains.kotlinx.dataframe.impl.columns

import org.jetbrains.kotlinx.dataframe.api.PivotDsl
import org.jetbrains.kotlinx.dataframe.impl.DataFrameReceiver

// The PivotDsl column accessor overloads (col, colUnTyped, valueCol, valueColUnTyped,
// frameCol and frameColUnTyped) are not overridden here: each one is inherited and
// forwards to the interface's default implementation.
public class PivotDslReceiver : DataFrameReceiver(), PivotDsl
