package org.jetbrains.kotlinx.dataframe.impl.columns

import org.jetbrains.kotlinx.dataframe.api.ColumnsSelectionDsl
import org.jetbrains.kotlinx.dataframe.impl.DataFrameReceiver

// Selection receiver; every ColumnsSelectionDsl member keeps the interface's default implementation.
internal class ConstructorsToColumnSetClosure4x1 : DataFrameReceiver(), ColumnsSelectionDsl
