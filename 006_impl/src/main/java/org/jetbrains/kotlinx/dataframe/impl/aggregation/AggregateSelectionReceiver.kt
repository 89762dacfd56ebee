/*
 * Builds a column-selection receiver for aggregation by passing a data frame and unresolved-column
 * policy to DataFrameReceiver and adding the aggregate selection DSL interface.
 */
package org.jetbrains.kotlinx.dataframe.impl.aggregation

import org.jetbrains.kotlinx.dataframe.DataFrame
import org.jetbrains.kotlinx.dataframe.aggregation.ColumnsForAggregateSelectionDsl
import org.jetbrains.kotlinx.dataframe.columns.UnresolvedColumnsPolicy
import org.jetbrains.kotlinx.dataframe.impl.DataFrameReceiver

/**
 * Declares no members, so all behaviour comes from DataFrameReceiver and
 * ColumnsForAggregateSelectionDsl.
 */
internal class AggregateSelectionReceiver<T>(
    dataFrame: DataFrame<T>,
    policy: UnresolvedColumnsPolicy,
) : DataFrameReceiver<T>(dataFrame, policy), ColumnsForAggregateSelectionDsl<T>
