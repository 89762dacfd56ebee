package org.jetbrains.kotlinx.dataframe.impl.columns

import org.jetbrains.kotlinx.dataframe.DataFrame
import org.jetbrains.kotlinx.dataframe.api.PivotDsl
import org.jetbrains.kotlinx.dataframe.columns.UnresolvedColumnsPolicy
import org.jetbrains.kotlinx.dataframe.impl.DataFrameReceiver

// Receiver for pivot column selectors: resolves columns against the given data frame
// using the unresolved-columns policy, with the PivotDsl members taken from their defaults.
// The PivotDsl column accessor overloads (col, colUnTyped, valueCol, valueColUnTyped,
// frameCol and frameColUnTyped) are not overridden here: each one is inherited and
// forwards to the interface's default implementation.
// The PivotDsl functions come from the interface's default implementations.
// Receiver for pivot column selection. It overrides none of the PivotDsl members
// (exceptNew, name filters, withoutNulls, colsOf, and, named, into and the rest),
// so each one keeps the interface's default implementation.
internal class PivotDslReceiver<T>(
    dataFrame: DataFrame<T>,
    unresolvedColumnsPolicy: UnresolvedColumnsPolicy
) : DataFrameReceiver<T>(dataFrame, unresolvedColumnsPolicy), PivotDsl<T> {

}
