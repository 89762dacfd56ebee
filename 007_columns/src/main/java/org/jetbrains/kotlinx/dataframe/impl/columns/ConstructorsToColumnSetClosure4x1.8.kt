package org.jetbrains.kotlinx.dataframe.impl.columns

import org.jetbrains.kotlinx.dataframe.api.ColumnsSelectionDsl
import org.jetbrains.kotlinx.dataframe.impl.DataFrameReceiver

// Receiver for column selection; every DSL member comes from the ColumnsSelectionDsl defaults.
internal class ConstructorsToColumnSetClosure4x1<T> : DataFrameReceiver<T>(), ColumnsSelectionDsl<T>
