package org.jetbrains.kotlinx.dataframe.impl.columns

import org.jetbrains.kotlinx.dataframe.api.ColumnsSelectionDsl
import org.jetbrains.kotlinx.dataframe.impl.DataFrameReceiver

/**
 * Joins DataFrameReceiver with ColumnsSelectionDsl so DSL selections resolve against this
 * receiver's frame.
 */
internal class ConstructorsToColumnSetClosure4x1 : DataFrameReceiver(), ColumnsSelectionDsl {
    // Every selection function (allCols, allAfter, allFrom, allBefore, allUpTo and their allCols* forms)
    // is inherited unchanged from the ColumnsSelectionDsl defaults.
}
