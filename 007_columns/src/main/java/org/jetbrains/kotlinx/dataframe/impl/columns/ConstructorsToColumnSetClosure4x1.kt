package org.jetbrains.kotlinx.dataframe.impl.columns

import org.jetbrains.kotlinx.dataframe.DataFrame
import org.jetbrains.kotlinx.dataframe.api.ColumnsSelectionDsl
import org.jetbrains.kotlinx.dataframe.columns.UnresolvedColumnsPolicy
import org.jetbrains.kotlinx.dataframe.impl.DataFrameReceiver

// A receiver that exposes the column selection DSL over a data frame; the DSL members come from the interface's defaults.
internal class ConstructorsToColumnSetClosure4x1<T>(df: DataFrame<T>, policy: UnresolvedColumnsPolicy) : DataFrameReceiver<T>(df, policy), ColumnsSelectionDsl<T>
