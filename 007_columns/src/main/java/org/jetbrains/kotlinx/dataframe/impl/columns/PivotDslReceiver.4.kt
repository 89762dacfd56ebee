package org.jetbrains.kotlinx.dataframe.impl.columns

import org.jetbrains.kotlinx.dataframe.api.PivotDsl
import org.jetbrains.kotlinx.dataframe.impl.DataFrameReceiver

// Receiver for pivot column selection. It overrides none of the PivotDsl members
// (exceptNew, name filters, withoutNulls, colsOf, and, named, into and the rest),
// so each one keeps the interface's default implementation.
internal class PivotDslReceiver : DataFrameReceiver(), PivotDsl
