package org.jetbrains.kotlinx.dataframe.impl.columns

import org.jetbrains.kotlinx.dataframe.DataFrame
import org.jetbrains.kotlinx.dataframe.api.PivotDsl
import org.jetbrains.kotlinx.dataframe.columns.UnresolvedColumnsPolicy
import org.jetbrains.kotlinx.dataframe.impl.DataFrameReceiver

// Receiver for pivot column selectors: resolves columns against the given data frame
// using the unresolved-columns policy, with the PivotDsl members taken from their defaults.
internal class PivotDslReceiver<T>(
    dataFrame: DataFrame<T>,
    unresolvedColumnsPolicy: UnresolvedColumnsPolicy
) : DataFrameReceiver<T>(dataFrame, unresolvedColumnsPolicy), PivotDsl<T> {

}
