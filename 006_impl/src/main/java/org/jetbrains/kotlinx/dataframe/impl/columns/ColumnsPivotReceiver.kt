package org.jetbrains.kotlinx.dataframe.impl.columns

import org.jetbrains.kotlinx.dataframe.DataFrame
import org.jetbrains.kotlinx.dataframe.api.PivotDsl
import org.jetbrains.kotlinx.dataframe.columns.UnresolvedColumnsPolicy
import org.jetbrains.kotlinx.dataframe.impl.DataFrameReceiver

// Receiver that resolves pivot column selections against the given data frame
internal class ColumnsPivotReceiver<T>(df: DataFrame<T>, unresolvedColumnsPolicy: UnresolvedColumnsPolicy) :
    DataFrameReceiver<T>(df, unresolvedColumnsPolicy), PivotDsl<T>
