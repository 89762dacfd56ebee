package org.jetbrains.kotlinx.dataframe.impl.columns

import org.jetbrains.kotlinx.dataframe.api.PivotDsl
import org.jetbrains.kotlinx.dataframe.impl.DataFrameReceiver

// Implements PivotDsl on a DataFrameReceiver. The column-selection overloads (cols, colsUnTyped,
// rangeTo, valueCols, frameCols, colGroups, colsOfKind) are provided by the PivotDsl defaults.
internal class PivotReceiver : DataFrameReceiver(), PivotDsl
