package org.jetbrains.kotlinx.dataframe.impl.columns

import org.jetbrains.kotlinx.dataframe.DataFrame
import org.jetbrains.kotlinx.dataframe.api.ColumnsSelectionDsl
import org.jetbrains.kotlinx.dataframe.columns.UnresolvedColumnsPolicy
import org.jetbrains.kotlinx.dataframe.impl.DataFrameReceiver

// Selection receiver used by the column-set constructors. The except, allExcept, allColsExcept
// and exceptNew overloads (including the KPropertyDataRowExceptNew ones) are inherited unchanged
// from the default implementations of ColumnsSelectionDsl.
class ConstructorsToColumnSetClosure4x1<T>(
    source: DataFrame<T>,
    unresolvedColumnsPolicy: UnresolvedColumnsPolicy,
) : DataFrameReceiver<T>(source, unresolvedColumnsPolicy), ColumnsSelectionDsl<T>
