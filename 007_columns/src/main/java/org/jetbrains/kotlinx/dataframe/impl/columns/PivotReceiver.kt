package org.jetbrains.kotlinx.dataframe.impl.columns

import kotlin.DeprecationLevel
import kotlin.ReplaceWith
import kotlin.jvm.JvmName
import kotlin.reflect.KProperty
import org.jetbrains.kotlinx.dataframe.DataFrame
import org.jetbrains.kotlinx.dataframe.DataRow
import org.jetbrains.kotlinx.dataframe.Selector
import org.jetbrains.kotlinx.dataframe.api.ColumnsSelectionDsl
import org.jetbrains.kotlinx.dataframe.api.ExperimentalExceptCsDsl
import org.jetbrains.kotlinx.dataframe.api.PivotDsl
import org.jetbrains.kotlinx.dataframe.columns.ColumnPath
import org.jetbrains.kotlinx.dataframe.columns.ColumnSet
import org.jetbrains.kotlinx.dataframe.columns.ColumnsResolver
import org.jetbrains.kotlinx.dataframe.columns.SingleColumn
import org.jetbrains.kotlinx.dataframe.columns.UnresolvedColumnsPolicy
import org.jetbrains.kotlinx.dataframe.impl.DataFrameReceiver

// Implements PivotDsl on a DataFrameReceiver. The column-selection overloads (cols, colsUnTyped,
// rangeTo, valueCols, frameCols, colGroups, colsOfKind) are provided by the PivotDsl defaults.
// Pivot receiver that forwards the column-exclusion overloads
// (except, allExcept, allColsExcept, exceptNew) to the PivotDsl defaults.
internal class PivotReceiver<T>(
    df: DataFrame<T>,
    unresolvedColumnsPolicy: UnresolvedColumnsPolicy,
) : DataFrameReceiver<T>(df, unresolvedColumnsPolicy), PivotDsl<T> {

    /**
     * Each member runs the PivotDsl default through a qualified super<PivotDsl> call. This pins
     * the body to that interface regardless of what DataFrameReceiver inherits. The result is a
     * ColumnSet of the receiver's columns minus the given ones.
     */
    override fun ColumnSet<*>.except(selector: () -> ColumnsResolver<*>): ColumnSet<Any?> =
        super<PivotDsl>.except(selector)

    override fun ColumnSet<*>.except(other: ColumnsResolver<*>): ColumnSet<Any?> = super<PivotDsl>.except(other)

    /**
     * The spread operator hands the array on as separate vararg elements. A call with no arguments
     * forwards an empty exclusion list.
     */
    override fun ColumnSet<*>.except(vararg others: ColumnsResolver<*>): ColumnSet<Any?> =
        super<PivotDsl>.except(*others)

    override fun ColumnSet<*>.except(other: String): ColumnSet<Any?> = super<PivotDsl>.except(other)

    override fun ColumnSet<*>.except(vararg others: String): ColumnSet<Any?> = super<PivotDsl>.except(*others)

    override fun ColumnSet<*>.except(other: KProperty<*>): ColumnSet<Any?> = super<PivotDsl>.except(other)

    override fun ColumnSet<*>.except(vararg others: KProperty<*>): ColumnSet<Any?> = super<PivotDsl>.except(*others)

    override fun ColumnSet<*>.except(other: ColumnPath): ColumnSet<Any?> = super<PivotDsl>.except(other)

    override fun ColumnSet<*>.except(vararg others: ColumnPath): ColumnSet<Any?> = super<PivotDsl>.except(*others)

    /**
     * allExcept works on the whole selection DSL rather than on a column set. The selector lambda
     * is passed through unchanged and runs in the PivotDsl default.
     */
    override fun ColumnsSelectionDsl<*>.allExcept(selector: Selector<Any?, ColumnsResolver<*>>): ColumnSet<Any?> =
        super<PivotDsl>.allExcept(selector)

    override fun ColumnsSelectionDsl<*>.allExcept(vararg others: ColumnsResolver<*>): ColumnSet<Any?> =
        super<PivotDsl>.allExcept(*others)

    override fun ColumnsSelectionDsl<*>.allExcept(vararg others: String): ColumnSet<Any?> =
        super<PivotDsl>.allExcept(*others)

    override fun ColumnsSelectionDsl<*>.allExcept(vararg others: KProperty<*>): ColumnSet<Any?> =
        super<PivotDsl>.allExcept(*others)

    override fun ColumnsSelectionDsl<*>.allExcept(vararg others: ColumnPath): ColumnSet<Any?> =
        super<PivotDsl>.allExcept(*others)

    /**
     * allColsExcept excludes children of a single column group. Here the group is a SingleColumn,
     * and the overloads below name it by String, KProperty or ColumnPath instead.
     */
    override fun SingleColumn<*>.allColsExcept(selector: Selector<Any?, ColumnsResolver<*>>): ColumnSet<Any?> =
        super<PivotDsl>.allColsExcept(selector)

    /**
     * The ERROR-level deprecation is repeated on the override, so a call made through this
     * receiver still fails to compile. ReplaceWith steers the caller to the lambda overload. The
     * body forwards only to satisfy the interface and is never reachable from compiled callers.
     */
    @Deprecated(
        "This overload is blocked to prevent issues with column accessors. Use the `{}` overload instead.",
        ReplaceWith("allColsExcept { other }"),
        DeprecationLevel.ERROR,
    )
    override fun SingleColumn<*>.allColsExcept(other: ColumnsResolver<*>): ColumnSet<Any?> =
        super<PivotDsl>.allColsExcept(other)

    /**
     * The vararg resolver form is blocked the same way. Its replacement wraps the resolvers with
     * toColumnSet() inside the lambda, so the excluded set is unchanged.
     */
    @Deprecated(
        "This overload is blocked to prevent issues with column accessors. Use the `{}` overload instead.",
        ReplaceWith("allColsExcept { others.toColumnSet() }"),
        DeprecationLevel.ERROR,
    )
    override fun SingleColumn<*>.allColsExcept(vararg others: ColumnsResolver<*>): ColumnSet<Any?> =
        super<PivotDsl>.allColsExcept(*others)

    override fun SingleColumn<*>.allColsExcept(vararg others: String): ColumnSet<Any?> =
        super<PivotDsl>.allColsExcept(*others)

    override fun SingleColumn<*>.allColsExcept(vararg others: KProperty<*>): ColumnSet<Any?> =
        super<PivotDsl>.allColsExcept(*others)

    /**
     * This parameter is named other although it is a vararg, unlike the others in this group. The
     * spread still forwards every element.
     */
    override fun SingleColumn<*>.allColsExcept(vararg other: ColumnPath): ColumnSet<Any?> =
        super<PivotDsl>.allColsExcept(*other)

    /**
     * With a String receiver the group is named by column name. The same exclusion forms follow,
     * and the resolver ones are blocked.
     */
    override fun String.allColsExcept(selector: Selector<Any?, ColumnsResolver<*>>): ColumnSet<Any?> =
        super<PivotDsl>.allColsExcept(selector)

    @Deprecated(
        "This overload is blocked to prevent issues with column accessors. Use the `{}` overload instead.",
        ReplaceWith("allColsExcept { other }"),
        DeprecationLevel.ERROR,
    )
    override fun String.allColsExcept(other: ColumnsResolver<*>): ColumnSet<Any?> =
        super<PivotDsl>.allColsExcept(other)

    @Deprecated(
        "This overload is blocked to prevent issues with column accessors. Use the `{}` overload instead.",
        ReplaceWith("allColsExcept { others.toColumnSet() }"),
        DeprecationLevel.ERROR,
    )
    override fun String.allColsExcept(vararg others: ColumnsResolver<*>): ColumnSet<Any?> =
        super<PivotDsl>.allColsExcept(*others)

    override fun String.allColsExcept(vararg others: String): ColumnSet<Any?> =
        super<PivotDsl>.allColsExcept(*others)

    override fun String.allColsExcept(vararg others: KProperty<*>): ColumnSet<Any?> =
        super<PivotDsl>.allColsExcept(*others)

    override fun String.allColsExcept(vararg others: ColumnPath): ColumnSet<Any?> =
        super<PivotDsl>.allColsExcept(*others)

    /**
     * The KProperty receiver takes its group name from the property. Its blocked overloads match
     * those of the String and ColumnPath receivers.
     */
    override fun KProperty<*>.allColsExcept(selector: Selector<Any?, ColumnsResolver<*>>): ColumnSet<Any?> =
        super<PivotDsl>.allColsExcept(selector)

    @Deprecated(
        "This overload is blocked to prevent issues with column accessors. Use the `{}` overload instead.",
        ReplaceWith("allColsExcept { other }"),
        DeprecationLevel.ERROR,
    )
    override fun KProperty<*>.allColsExcept(other: ColumnsResolver<*>): ColumnSet<Any?> =
        super<PivotDsl>.allColsExcept(other)

    @Deprecated(
        "This overload is blocked to prevent issues with column accessors. Use the `{}` overload instead.",
        ReplaceWith("allColsExcept { others.toColumnSet() }"),
        DeprecationLevel.ERROR,
    )
    override fun KProperty<*>.allColsExcept(vararg others: ColumnsResolver<*>): ColumnSet<Any?> =
        super<PivotDsl>.allColsExcept(*others)

    override fun KProperty<*>.allColsExcept(vararg others: String): ColumnSet<Any?> =
        super<PivotDsl>.allColsExcept(*others)

    override fun KProperty<*>.allColsExcept(vararg others: KProperty<*>): ColumnSet<Any?> =
        super<PivotDsl>.allColsExcept(*others)

    override fun KProperty<*>.allColsExcept(vararg others: ColumnPath): ColumnSet<Any?> =
        super<PivotDsl>.allColsExcept(*others)

    /**
     * A ColumnPath receiver lets the group sit below the top level. The exclusions are then taken
     * relative to that group.
     */
    override fun ColumnPath.allColsExcept(selector: Selector<Any?, ColumnsResolver<*>>): ColumnSet<Any?> =
        super<PivotDsl>.allColsExcept(selector)

    @Deprecated(
        "This overload is blocked to prevent issues with column accessors. Use the `{}` overload instead.",
        ReplaceWith("allColsExcept { other }"),
        DeprecationLevel.ERROR,
    )
    override fun ColumnPath.allColsExcept(other: ColumnsResolver<*>): ColumnSet<Any?> =
        super<PivotDsl>.allColsExcept(other)

    @Deprecated(
        "This overload is blocked to prevent issues with column accessors. Use the `{}` overload instead.",
        ReplaceWith("allColsExcept { others.toColumnSet() }"),
        DeprecationLevel.ERROR,
    )
    override fun ColumnPath.allColsExcept(vararg others: ColumnsResolver<*>): ColumnSet<Any?> =
        super<PivotDsl>.allColsExcept(*others)

    override fun ColumnPath.allColsExcept(vararg others: String): ColumnSet<Any?> =
        super<PivotDsl>.allColsExcept(*others)

    override fun ColumnPath.allColsExcept(vararg others: KProperty<*>): ColumnSet<Any?> =
        super<PivotDsl>.allColsExcept(*others)

    override fun ColumnPath.allColsExcept(vararg others: ColumnPath): ColumnSet<Any?> =
        super<PivotDsl>.allColsExcept(*others)

    /**
     * The opt-in marker is kept on each override, so calling exceptNew through this receiver still
     * requires opting in to ExperimentalExceptCsDsl. Dropping it would change how the experimental
     * status applies to this member.
     */
    @ExperimentalExceptCsDsl
    override fun SingleColumn<*>.exceptNew(selector: Selector<Any?, ColumnsResolver<*>>): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(selector)

    /**
     * Blocked for the same reason as the allColsExcept resolver overloads. Only the selector form
     * of exceptNew can be called with a resolver.
     */
    @Deprecated(
        "This overload is blocked to prevent issues with column accessors. Use the `{}` overload instead.",
        ReplaceWith("exceptNew { other }"),
        DeprecationLevel.ERROR,
    )
    @ExperimentalExceptCsDsl
    override fun SingleColumn<*>.exceptNew(other: ColumnsResolver<*>): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(other)

    @Deprecated(
        "This overload is blocked to prevent issues with column accessors. Use the `{}` overload instead.",
        ReplaceWith("exceptNew { others.toColumnSet() }"),
        DeprecationLevel.ERROR,
    )
    @ExperimentalExceptCsDsl
    override fun SingleColumn<*>.exceptNew(vararg others: ColumnsResolver<*>): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(*others)

    /**
     * exceptNew returns a SingleColumn, not a ColumnSet, so the result stays usable as one column
     * after the exclusion.
     */
    @ExperimentalExceptCsDsl
    override fun SingleColumn<*>.exceptNew(other: String): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(other)

    @ExperimentalExceptCsDsl
    override fun SingleColumn<*>.exceptNew(vararg others: String): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(*others)

    @ExperimentalExceptCsDsl
    override fun SingleColumn<*>.exceptNew(other: KProperty<*>): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(other)

    @ExperimentalExceptCsDsl
    override fun SingleColumn<*>.exceptNew(vararg others: KProperty<*>): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(*others)

    @ExperimentalExceptCsDsl
    override fun SingleColumn<*>.exceptNew(other: ColumnPath): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(other)

    @ExperimentalExceptCsDsl
    override fun SingleColumn<*>.exceptNew(vararg others: ColumnPath): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(*others)

    /**
     * A String receiver names the column whose contents are filtered. The overload set mirrors the
     * SingleColumn one.
     */
    @ExperimentalExceptCsDsl
    override fun String.exceptNew(selector: Selector<Any?, ColumnsResolver<*>>): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(selector)

    @Deprecated(
        "This overload is blocked to prevent issues with column accessors. Use the `{}` overload instead.",
        ReplaceWith("exceptNew { other }"),
        DeprecationLevel.ERROR,
    )
    @ExperimentalExceptCsDsl
    override fun String.exceptNew(other: ColumnsResolver<*>): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(other)

    @Deprecated(
        "This overload is blocked to prevent issues with column accessors. Use the `{}` overload instead.",
        ReplaceWith("exceptNew { others.toColumnSet() }"),
        DeprecationLevel.ERROR,
    )
    @ExperimentalExceptCsDsl
    override fun String.exceptNew(vararg others: ColumnsResolver<*>): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(*others)

    @ExperimentalExceptCsDsl
    override fun String.exceptNew(other: String): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(other)

    @ExperimentalExceptCsDsl
    override fun String.exceptNew(vararg others: String): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(*others)

    @ExperimentalExceptCsDsl
    override fun String.exceptNew(other: KProperty<*>): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(other)

    @ExperimentalExceptCsDsl
    override fun String.exceptNew(vararg others: KProperty<*>): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(*others)

    @ExperimentalExceptCsDsl
    override fun String.exceptNew(other: ColumnPath): SingleColumn<Any?> = super<PivotDsl>.exceptNew(other)

    @ExperimentalExceptCsDsl
    override fun String.exceptNew(vararg others: ColumnPath): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(*others)

    /**
     * The KProperty<*> overloads here coexist with the KProperty<DataRow<*>> ones further down.
     * Only the JvmName annotations keep those from clashing on the JVM.
     */
    @ExperimentalExceptCsDsl
    override fun KProperty<*>.exceptNew(selector: Selector<Any?, ColumnsResolver<*>>): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(selector)

    @Deprecated(
        "This overload is blocked to prevent issues with column accessors. Use the `{}` overload instead.",
        ReplaceWith("exceptNew { other }"),
        DeprecationLevel.ERROR,
    )
    @ExperimentalExceptCsDsl
    override fun KProperty<*>.exceptNew(other: ColumnsResolver<*>): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(other)

    @Deprecated(
        "This overload is blocked to prevent issues with column accessors. Use the `{}` overload instead.",
        ReplaceWith("exceptNew { others.toColumnSet() }"),
        DeprecationLevel.ERROR,
    )
    @ExperimentalExceptCsDsl
    override fun KProperty<*>.exceptNew(vararg others: ColumnsResolver<*>): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(*others)

    @ExperimentalExceptCsDsl
    override fun KProperty<*>.exceptNew(other: String): SingleColumn<Any?> = super<PivotDsl>.exceptNew(other)

    @ExperimentalExceptCsDsl
    override fun KProperty<*>.exceptNew(vararg others: String): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(*others)

    /**
     * KProperty<DataRow<*>> and KProperty<*> erase to the same JVM receiver type, so without a
     * distinct JvmName this overload would clash with the KProperty<*> one that takes a String.
     * JvmName is normally rejected on overriding members, which is why INAPPLICABLE_JVM_NAME is
     * suppressed.
     */
    @ExperimentalExceptCsDsl
    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("KPropertyDataRowExceptNew")
    override fun KProperty<DataRow<*>>.exceptNew(other: String): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(other)

    /**
     * This reuses the JvmName from the String overload above. The JVM methods stay distinct
     * because the vararg parameter compiles to an array, so the parameter lists differ.
     */
    @ExperimentalExceptCsDsl
    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("KPropertyDataRowExceptNew")
    override fun KProperty<DataRow<*>>.exceptNew(vararg others: String): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(*others)

    @ExperimentalExceptCsDsl
    override fun KProperty<*>.exceptNew(other: KProperty<*>): SingleColumn<Any?> = super<PivotDsl>.exceptNew(other)

    @ExperimentalExceptCsDsl
    override fun KProperty<*>.exceptNew(vararg others: KProperty<*>): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(*others)

    /**
     * Same erasure clash as the String pair, here against the KProperty<*> receiver taking a
     * KProperty. Changing the parameter list of any DataRow overload must keep the JVM signatures
     * under this shared name unique.
     */
    @ExperimentalExceptCsDsl
    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("KPropertyDataRowExceptNew")
    override fun KProperty<DataRow<*>>.exceptNew(other: KProperty<*>): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(other)

    @ExperimentalExceptCsDsl
    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("KPropertyDataRowExceptNew")
    override fun KProperty<DataRow<*>>.exceptNew(vararg others: KProperty<*>): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(*others)

    @ExperimentalExceptCsDsl
    override fun KProperty<*>.exceptNew(other: ColumnPath): SingleColumn<Any?> = super<PivotDsl>.exceptNew(other)

    @ExperimentalExceptCsDsl
    override fun KProperty<*>.exceptNew(vararg others: ColumnPath): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(*others)

    /**
     * Last pair sharing the KPropertyDataRowExceptNew JVM name. Only the ColumnPath and
     * Array<ColumnPath> parameters keep them apart from each other and from the pairs above.
     */
    @ExperimentalExceptCsDsl
    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("KPropertyDataRowExceptNew")
    override fun KProperty<DataRow<*>>.exceptNew(other: ColumnPath): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(other)

    @ExperimentalExceptCsDsl
    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("KPropertyDataRowExceptNew")
    override fun KProperty<DataRow<*>>.exceptNew(vararg others: ColumnPath): SingleColumn<Any?> =
        super<PivotDsl>.exceptNew(*others)
}
