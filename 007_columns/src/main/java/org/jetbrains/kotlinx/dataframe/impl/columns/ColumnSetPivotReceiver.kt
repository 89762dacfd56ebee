package org.jetbrains.kotlinx.dataframe.impl.columns

import org.jetbrains.kotlinx.dataframe.DataFrame
import org.jetbrains.kotlinx.dataframe.api.PivotDsl
import org.jetbrains.kotlinx.dataframe.columns.UnresolvedColumnsPolicy
import org.jetbrains.kotlinx.dataframe.impl.DataFrameReceiver

// PivotDsl receiver for column-set selection. The column-selection functions (allUpTo, allColsUpTo,
// colsAtAnyDepth, colsInGroups, take/drop families, select) are not overridden here; the compiler
// forwards each of them to the PivotDsl interface's default implementation.
class ColumnSetPivotReceiver<T>(
    df: DataFrame<T>,
    unresolvedColumnsPolicy: UnresolvedColumnsPolicy,
) : DataFrameReceiver<T>(df, unresolvedColumnsPolicy), PivotDsl<T>
