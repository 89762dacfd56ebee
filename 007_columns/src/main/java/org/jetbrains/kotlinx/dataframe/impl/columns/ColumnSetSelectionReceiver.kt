package org.jetbrains.kotlinx.dataframe.impl.columns

import org.jetbrains.kotlinx.dataframe.DataFrame
import org.jetbrains.kotlinx.dataframe.api.ColumnsSelectionDsl
import org.jetbrains.kotlinx.dataframe.columns.UnresolvedColumnsPolicy
import org.jetbrains.kotlinx.dataframe.impl.DataFrameReceiver

// A receiver that exposes the column selection DSL over a data frame; the DSL members come from the interface's defaults.
// Selection receiver; every ColumnsSelectionDsl member keeps the interface's default implementation.
// Receiver for column selection on a data frame; every selection function comes from
// the default implementations of ColumnsSelectionDsl.
/**
 * Joins DataFrameReceiver with ColumnsSelectionDsl so DSL selections resolve against this
 * receiver's frame.
 */
// Selection receiver used by the column-set constructors. The except, allExcept, allColsExcept
// and exceptNew overloads (including the KPropertyDataRowExceptNew ones) are inherited unchanged
// from the default implementations of ColumnsSelectionDsl.
// Receiver for column selection; every DSL member comes from the ColumnsSelectionDsl defaults.
internal class ColumnSetSelectionReceiver<T>(df: DataFrame<T>, policy: UnresolvedColumnsPolicy) : DataFrameReceiver<T>(df, policy), ColumnsSelectionDsl<T> {
    // Every selection function (allCols, allAfter, allFrom, allBefore, allUpTo and their allCols* forms)
    // is inherited unchanged from the ColumnsSelectionDsl defaults.
}
