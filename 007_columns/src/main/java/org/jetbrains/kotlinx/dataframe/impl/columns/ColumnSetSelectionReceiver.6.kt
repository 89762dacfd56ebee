package org.jetbrains.kotlinx.dataframe.impl.columns

import kotlin.reflect.KProperty
import org.jetbrains.kotlinx.dataframe.ColumnFilter
import org.jetbrains.kotlinx.dataframe.ColumnSelector
import org.jetbrains.kotlinx.dataframe.ColumnsSelector
import org.jetbrains.kotlinx.dataframe.DataFrame
import org.jetbrains.kotlinx.dataframe.DataRow
import org.jetbrains.kotlinx.dataframe.annotations.Interpretable
import org.jetbrains.kotlinx.dataframe.api.ColumnsSelectionDsl
import org.jetbrains.kotlinx.dataframe.columns.ColumnPath
import org.jetbrains.kotlinx.dataframe.columns.ColumnReference
import org.jetbrains.kotlinx.dataframe.columns.ColumnSet
import org.jetbrains.kotlinx.dataframe.columns.SingleColumn
import org.jetbrains.kotlinx.dataframe.columns.UnresolvedColumnsPolicy
import org.jetbrains.kotlinx.dataframe.impl.DataFrameReceiver

// Receiver used when turning a columns selector into a column set.
// The ColumnsSelectionDsl operations (allUpTo, allColsUpTo, colsAtAnyDepth, colsInGroups,
// take, drop and select variants) are forwarded to the interface's defaults.
internal class ColumnSetSelectionReceiver(
    source: DataFrame<Any?>,
    unresolvedColumnsPolicy: UnresolvedColumnsPolicy,
) : DataFrameReceiver<Any?>(source, unresolvedColumnsPolicy), ColumnsSelectionDsl<Any?> {
    /**
     * Every override here only calls super, so behaviour is exactly the ColumnsSelectionDsl
     * default; changing a body here changes selection only for selectors run against this
     * receiver.
     */
    override fun <C> ColumnSet<C>.allUpTo(column: ColumnReference<*>): ColumnSet<C> = super.allUpTo(column)

    override fun <C> ColumnSet<C>.allUpTo(column: KProperty<*>): ColumnSet<C> = super.allUpTo(column)

    /**
     * The ColumnsSelectionDsl receiver overloads act on the top-level columns of the source frame,
     * unlike the ColumnSet overloads above, which act on an already selected set.
     */
    override infix fun ColumnsSelectionDsl<*>.allUpTo(column: String): ColumnSet<*> =
        super.allUpTo(column)

    override infix fun ColumnsSelectionDsl<*>.allUpTo(column: ColumnPath): ColumnSet<*> =
        super.allUpTo(column)

    override infix fun ColumnsSelectionDsl<*>.allUpTo(column: ColumnSelector<*, *>): ColumnSet<*> =
        super.allUpTo(column)

    override infix fun ColumnsSelectionDsl<*>.allUpTo(column: ColumnReference<*>): ColumnSet<*> =
        super.allUpTo(column)

    override infix fun ColumnsSelectionDsl<*>.allUpTo(column: KProperty<*>): ColumnSet<*> =
        super.allUpTo(column)

    /**
     * Each allColsUpTo receiver form (single column, String, ColumnPath, KProperty) names a column
     * group; the argument names the column inside it where the range stops.
     */
    override infix fun SingleColumn<DataRow<*>>.allColsUpTo(column: ColumnSelector<*, *>): ColumnSet<*> =
        super.allColsUpTo(column)

    override infix fun SingleColumn<DataRow<*>>.allColsUpTo(column: String): ColumnSet<*> =
        super.allColsUpTo(column)

    override infix fun SingleColumn<DataRow<*>>.allColsUpTo(column: ColumnPath): ColumnSet<*> =
        super.allColsUpTo(column)

    override infix fun SingleColumn<DataRow<*>>.allColsUpTo(column: ColumnReference<*>): ColumnSet<*> =
        super.allColsUpTo(column)

    override infix fun String.allColsUpTo(column: ColumnSelector<*, *>): ColumnSet<*> =
        super.allColsUpTo(column)

    override infix fun String.allColsUpTo(column: String): ColumnSet<*> =
        super.allColsUpTo(column)

    override infix fun String.allColsUpTo(column: ColumnPath): ColumnSet<*> =
        super.allColsUpTo(column)

    override infix fun String.allColsUpTo(column: ColumnReference<*>): ColumnSet<*> =
        super.allColsUpTo(column)

    override infix fun ColumnPath.allColsUpTo(column: ColumnSelector<*, *>): ColumnSet<*> =
        super.allColsUpTo(column)

    override infix fun ColumnPath.allColsUpTo(column: String): ColumnSet<*> =
        super.allColsUpTo(column)

    override infix fun ColumnPath.allColsUpTo(column: ColumnPath): ColumnSet<*> =
        super.allColsUpTo(column)

    override infix fun ColumnPath.allColsUpTo(column: ColumnReference<*>): ColumnSet<*> =
        super.allColsUpTo(column)

    /**
     * The KProperty argument overloads are listed apart from the matching receiver groups above;
     * they still only forward to super.
     */
    override infix fun SingleColumn<DataRow<*>>.allColsUpTo(column: KProperty<*>): ColumnSet<*> =
        super.allColsUpTo(column)

    override infix fun String.allColsUpTo(column: KProperty<*>): ColumnSet<*> =
        super.allColsUpTo(column)

    override infix fun ColumnPath.allColsUpTo(column: KProperty<*>): ColumnSet<*> =
        super.allColsUpTo(column)

    override infix fun KProperty<*>.allColsUpTo(column: ColumnSelector<*, *>): ColumnSet<*> =
        super.allColsUpTo(column)

    override infix fun KProperty<*>.allColsUpTo(column: String): ColumnSet<*> =
        super.allColsUpTo(column)

    override infix fun KProperty<*>.allColsUpTo(column: ColumnPath): ColumnSet<*> =
        super.allColsUpTo(column)

    override infix fun KProperty<*>.allColsUpTo(column: ColumnReference<*>): ColumnSet<*> =
        super.allColsUpTo(column)

    override infix fun KProperty<*>.allColsUpTo(column: KProperty<*>): ColumnSet<*> =
        super.allColsUpTo(column)

    /**
     * colsAtAnyDepth has one overload per receiver form, so a selector can start from a set, the
     * DSL itself, a group reference, a name, a path or a property.
     */
    override fun ColumnSet<*>.colsAtAnyDepth(predicate: ColumnFilter<*>): ColumnSet<*> =
        super.colsAtAnyDepth(predicate)

    /**
     * The Interpretable annotation is kept on this override so the member still carries the
     * ColumnsSelectionDsl-receiver colsAtAnyDepth marker; removing it loses that marker on this
     * member even though the body is unchanged.
     */
    @Interpretable("ColsAtAnyDepth0")
    override fun ColumnsSelectionDsl<*>.colsAtAnyDepth(predicate: ColumnFilter<*>): ColumnSet<*> =
        super.colsAtAnyDepth(predicate)

    override fun SingleColumn<DataRow<*>>.colsAtAnyDepth(predicate: ColumnFilter<*>): ColumnSet<*> =
        super.colsAtAnyDepth(predicate)

    override fun String.colsAtAnyDepth(predicate: ColumnFilter<*>): ColumnSet<*> =
        super.colsAtAnyDepth(predicate)

    override fun ColumnPath.colsAtAnyDepth(predicate: ColumnFilter<*>): ColumnSet<*> =
        super.colsAtAnyDepth(predicate)

    override fun KProperty<*>.colsAtAnyDepth(predicate: ColumnFilter<*>): ColumnSet<*> =
        super.colsAtAnyDepth(predicate)

    /**
     * colsInGroups returns a TransformableColumnSet rather than a plain ColumnSet, so the override
     * keeps that return type to match the interface.
     */
    override fun ColumnSet<*>.colsInGroups(predicate: ColumnFilter<*>): TransformableColumnSet<*> =
        super.colsInGroups(predicate)

    override fun ColumnsSelectionDsl<*>.colsInGroups(predicate: ColumnFilter<*>): TransformableColumnSet<*> =
        super.colsInGroups(predicate)

    override fun SingleColumn<DataRow<*>>.colsInGroups(predicate: ColumnFilter<*>): TransformableColumnSet<*> =
        super.colsInGroups(predicate)

    override fun String.colsInGroups(predicate: ColumnFilter<*>): TransformableColumnSet<*> =
        super.colsInGroups(predicate)

    override fun ColumnPath.colsInGroups(predicate: ColumnFilter<*>): TransformableColumnSet<*> =
        super.colsInGroups(predicate)

    override fun KProperty<*>.colsInGroups(predicate: ColumnFilter<*>): TransformableColumnSet<*> =
        super.colsInGroups(predicate)

    /**
     * The ColumnSet overloads keep the element type C, while the other receiver forms return
     * ColumnSet<*> because their column types are not known statically.
     */
    override fun <C> ColumnSet<C>.take(n: Int): ColumnSet<C> = super.take(n)

    override fun ColumnsSelectionDsl<*>.take(n: Int): ColumnSet<*> = super.take(n)

    /**
     * The Cols-suffixed names (takeCols, dropCols, their Last and While forms) are used for
     * receivers naming a single group, apart from the take and drop forms on ColumnSet and
     * ColumnsSelectionDsl.
     */
    override fun SingleColumn<DataRow<*>>.takeCols(n: Int): ColumnSet<*> = super.takeCols(n)

    override fun String.takeCols(n: Int): ColumnSet<*> = super.takeCols(n)

    override fun ColumnPath.takeCols(n: Int): ColumnSet<*> = super.takeCols(n)

    override fun KProperty<*>.takeCols(n: Int): ColumnSet<*> = super.takeCols(n)

    override fun <C> ColumnSet<C>.takeLast(n: Int): ColumnSet<C> = super.takeLast(n)

    override fun ColumnsSelectionDsl<*>.takeLast(n: Int): ColumnSet<*> = super.takeLast(n)

    override fun SingleColumn<DataRow<*>>.takeLastCols(n: Int): ColumnSet<*> = super.takeLastCols(n)

    override fun String.takeLastCols(n: Int): ColumnSet<*> = super.takeLastCols(n)

    override fun ColumnPath.takeLastCols(n: Int): ColumnSet<*> = super.takeLastCols(n)

    override fun KProperty<*>.takeLastCols(n: Int): ColumnSet<*> = super.takeLastCols(n)

    /**
     * The While variants take a ColumnFilter; on a ColumnSet<C> the filter is typed by C, on the
     * other receivers it is ColumnFilter<*>.
     */
    override fun <C> ColumnSet<C>.takeWhile(predicate: ColumnFilter<C>): ColumnSet<C> = super.takeWhile(predicate)

    override fun ColumnsSelectionDsl<*>.takeWhile(predicate: ColumnFilter<*>): ColumnSet<*> = super.takeWhile(predicate)

    override fun SingleColumn<DataRow<*>>.takeColsWhile(predicate: ColumnFilter<*>): ColumnSet<*> = super.takeColsWhile(predicate)

    override fun String.takeColsWhile(predicate: ColumnFilter<*>): ColumnSet<*> = super.takeColsWhile(predicate)

    override fun ColumnPath.takeColsWhile(predicate: ColumnFilter<*>): ColumnSet<*> = super.takeColsWhile(predicate)

    override fun KProperty<*>.takeColsWhile(predicate: ColumnFilter<*>): ColumnSet<*> = super.takeColsWhile(predicate)

    override fun <C> ColumnSet<C>.takeLastWhile(predicate: ColumnFilter<C>): ColumnSet<C> = super.takeLastWhile(predicate)

    override fun ColumnsSelectionDsl<*>.takeLastWhile(predicate: ColumnFilter<*>): ColumnSet<*> =
        super.takeLastWhile(predicate)

    override fun SingleColumn<DataRow<*>>.takeLastColsWhile(predicate: ColumnFilter<*>): ColumnSet<*> =
        super.takeLastColsWhile(predicate)

    override fun String.takeLastColsWhile(predicate: ColumnFilter<*>): ColumnSet<*> =
        super.takeLastColsWhile(predicate)

    override fun ColumnPath.takeLastColsWhile(predicate: ColumnFilter<*>): ColumnSet<*> =
        super.takeLastColsWhile(predicate)

    override fun KProperty<*>.takeLastColsWhile(predicate: ColumnFilter<*>): ColumnSet<*> =
        super.takeLastColsWhile(predicate)

    /**
     * drop and dropLast mirror take and takeLast with the same receiver forms, and every one
     * forwards to super.
     */
    override fun <C> ColumnSet<C>.drop(n: Int): ColumnSet<C> = super.drop(n)

    override fun ColumnsSelectionDsl<*>.drop(n: Int): ColumnSet<*> = super.drop(n)

    override fun SingleColumn<DataRow<*>>.dropCols(n: Int): ColumnSet<*> = super.dropCols(n)

    override fun String.dropCols(n: Int): ColumnSet<*> = super.dropCols(n)

    override fun ColumnPath.dropCols(n: Int): ColumnSet<*> = super.dropCols(n)

    override fun KProperty<*>.dropCols(n: Int): ColumnSet<*> = super.dropCols(n)

    override fun <C> ColumnSet<C>.dropLast(n: Int): ColumnSet<C> = super.dropLast(n)

    override fun ColumnsSelectionDsl<*>.dropLast(n: Int): ColumnSet<*> = super.dropLast(n)

    override fun SingleColumn<DataRow<*>>.dropLastCols(n: Int): ColumnSet<*> = super.dropLastCols(n)

    override fun String.dropLastCols(n: Int): ColumnSet<*> = super.dropLastCols(n)

    override fun ColumnPath.dropLastCols(n: Int): ColumnSet<*> = super.dropLastCols(n)

    override fun KProperty<*>.dropLastCols(n: Int): ColumnSet<*> = super.dropLastCols(n)

    override fun <C> ColumnSet<C>.dropWhile(predicate: ColumnFilter<C>): ColumnSet<C> = super.dropWhile(predicate)

    override fun ColumnsSelectionDsl<*>.dropWhile(predicate: ColumnFilter<*>): ColumnSet<*> = super.dropWhile(predicate)

    override fun SingleColumn<DataRow<*>>.dropColsWhile(predicate: ColumnFilter<*>): ColumnSet<*> = super.dropColsWhile(predicate)

    override fun String.dropColsWhile(predicate: ColumnFilter<*>): ColumnSet<*> = super.dropColsWhile(predicate)

    override fun ColumnPath.dropColsWhile(predicate: ColumnFilter<*>): ColumnSet<*> = super.dropColsWhile(predicate)

    override fun KProperty<*>.dropColsWhile(predicate: ColumnFilter<*>): ColumnSet<*> = super.dropColsWhile(predicate)

    override fun <C> ColumnSet<C>.dropLastWhile(predicate: ColumnFilter<C>): ColumnSet<C> = super.dropLastWhile(predicate)

    override fun ColumnsSelectionDsl<*>.dropLastWhile(predicate: ColumnFilter<*>): ColumnSet<*> = super.dropLastWhile(predicate)

    override fun SingleColumn<DataRow<*>>.dropLastColsWhile(predicate: ColumnFilter<*>): ColumnSet<*> =
        super.dropLastColsWhile(predicate)

    override fun String.dropLastColsWhile(predicate: ColumnFilter<*>): ColumnSet<*> =
        super.dropLastColsWhile(predicate)

    override fun ColumnPath.dropLastColsWhile(predicate: ColumnFilter<*>): ColumnSet<*> =
        super.dropLastColsWhile(predicate)

    override fun KProperty<*>.dropLastColsWhile(predicate: ColumnFilter<*>): ColumnSet<*> =
        super.dropLastColsWhile(predicate)

    /**
     * select on a SingleColumn<DataRow<C>> or KProperty<C> keeps the group's row type C for the
     * inner selector; the String and ColumnPath forms use a star-typed selector.
     */
    override fun <C, R> SingleColumn<DataRow<C>>.select(selector: ColumnsSelector<C, R>): ColumnSet<R> =
        super.select(selector)

    override fun <R> String.select(selector: ColumnsSelector<*, R>): ColumnSet<R> =
        super.select(selector)

    override fun <R> ColumnPath.select(selector: ColumnsSelector<*, R>): ColumnSet<R> =
        super.select(selector)

    override fun <C, R> KProperty<C>.select(selector: ColumnsSelector<C, R>): ColumnSet<R> =
        super.select(selector)
}
