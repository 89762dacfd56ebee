/*
 * Defines an internal receiver that brings a data frame and its unresolved-column policy into the
 * column selection DSL.
 */
package org.jetbrains.kotlinx.dataframe.impl.columns

import org.jetbrains.kotlinx.dataframe.DataFrame
import org.jetbrains.kotlinx.dataframe.api.ColumnsSelectionDsl
import org.jetbrains.kotlinx.dataframe.columns.UnresolvedColumnsPolicy
import org.jetbrains.kotlinx.dataframe.impl.DataFrameReceiver

/**
 * Has no body: both constructor arguments go unchanged to DataFrameReceiver.
 */
internal class ColumnsSelectionReceiver<T>(df: DataFrame<T>, unresolvedColumnsPolicy: UnresolvedColumnsPolicy) :
    DataFrameReceiver<T>(df, unresolvedColumnsPolicy), ColumnsSelectionDsl<T>
