package org.jetbrains.kotlinx.dataframe.impl.columns

import kotlin.jvm.JvmName
import kotlin.ranges.IntRange
import kotlin.reflect.KProperty
import org.jetbrains.kotlinx.dataframe.ColumnFilter
import org.jetbrains.kotlinx.dataframe.ColumnSelector
import org.jetbrains.kotlinx.dataframe.ColumnsSelector
import org.jetbrains.kotlinx.dataframe.DataFrame
import org.jetbrains.kotlinx.dataframe.DataRow
import org.jetbrains.kotlinx.dataframe.annotations.Interpretable
import org.jetbrains.kotlinx.dataframe.api.ColumnsSelectionDsl
import org.jetbrains.kotlinx.dataframe.columns.ColumnKind
import org.jetbrains.kotlinx.dataframe.columns.ColumnPath
import org.jetbrains.kotlinx.dataframe.columns.ColumnReference
import org.jetbrains.kotlinx.dataframe.columns.ColumnSet
import org.jetbrains.kotlinx.dataframe.columns.ColumnWithPath
import org.jetbrains.kotlinx.dataframe.columns.SingleColumn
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

    // A data frame receiver that also serves as the column selection DSL. The overloads of cols,
    // colsUnTyped, rangeTo, valueCols, frameCols, colGroups, colsOfKind and all each forward to the
    // interface's default implementation.

    /**
     * The super qualifier names ColumnsSelectionDsl because this class has two supertypes, and it
     * fixes which one's implementation runs. The String receiver is passed on implicitly, so the
     * default sees the same string this override was called on.
     */
    public override fun String.cols(firstCol: ColumnReference<*>, vararg otherCols: ColumnReference<*>): ColumnSet<Any> = super<ColumnsSelectionDsl>.cols(firstCol, *otherCols)

    /**
     * The spread operator is required. Passing otherCols without it would hand the array on as one
     * vararg element, not as the separate references.
     */
    public override fun KProperty<*>.cols(firstCol: ColumnReference<*>, vararg otherCols: ColumnReference<*>): ColumnSet<Any> = super<ColumnsSelectionDsl>.cols(firstCol, *otherCols)

    public override fun ColumnPath.cols(firstCol: ColumnReference<*>, vararg otherCols: ColumnReference<*>): ColumnSet<Any> = super<ColumnsSelectionDsl>.cols(firstCol, *otherCols)

    /**
     * The Kotlin name stays colsUnTyped, while the JvmName is set explicitly on the override.
     * Suppressing INAPPLICABLE_JVM_NAME is what lets the compiler accept a JvmName on an overriding
     * member, which it normally rejects.
     */
    @JvmName("colsUnTyped")
    @Suppress("INAPPLICABLE_JVM_NAME")
    public override fun ColumnsSelectionDsl<Any>.colsUnTyped(firstCol: String, vararg otherCols: String): ColumnSet<Any?> = super<ColumnsSelectionDsl>.colsUnTyped(firstCol, *otherCols)

    /**
     * This overload and the colsUnTyped one above take the same parameters and return the same type.
     * Both forward with identical arguments, so they differ only in the name they are reached by.
     */
    public override fun ColumnsSelectionDsl<Any>.cols(firstCol: String, vararg otherCols: String): ColumnSet<Any?> = super<ColumnsSelectionDsl>.cols(firstCol, *otherCols)

    @JvmName("colsUnTyped")
    @Suppress("INAPPLICABLE_JVM_NAME")
    public override fun SingleColumn<Any>.colsUnTyped(firstCol: String, vararg otherCols: String): ColumnSet<Any?> = super<ColumnsSelectionDsl>.colsUnTyped(firstCol, *otherCols)

    public override fun SingleColumn<Any>.cols(firstCol: String, vararg otherCols: String): ColumnSet<Any?> = super<ColumnsSelectionDsl>.cols(firstCol, *otherCols)

    @JvmName("colsUnTyped")
    @Suppress("INAPPLICABLE_JVM_NAME")
    public override fun String.colsUnTyped(firstCol: String, vararg otherCols: String): ColumnSet<Any?> = super<ColumnsSelectionDsl>.colsUnTyped(firstCol, *otherCols)

    public override fun String.cols(firstCol: String, vararg otherCols: String): ColumnSet<Any?> = super<ColumnsSelectionDsl>.cols(firstCol, *otherCols)

    @JvmName("colsUnTyped")
    @Suppress("INAPPLICABLE_JVM_NAME")
    public override fun KProperty<*>.colsUnTyped(firstCol: String, vararg otherCols: String): ColumnSet<Any?> = super<ColumnsSelectionDsl>.colsUnTyped(firstCol, *otherCols)

    public override fun KProperty<*>.cols(firstCol: String, vararg otherCols: String): ColumnSet<Any?> = super<ColumnsSelectionDsl>.cols(firstCol, *otherCols)

    @JvmName("colsUnTyped")
    @Suppress("INAPPLICABLE_JVM_NAME")
    public override fun ColumnPath.colsUnTyped(firstCol: String, vararg otherCols: String): ColumnSet<Any?> = super<ColumnsSelectionDsl>.colsUnTyped(firstCol, *otherCols)

    public override fun ColumnPath.cols(firstCol: String, vararg otherCols: String): ColumnSet<Any?> = super<ColumnsSelectionDsl>.cols(firstCol, *otherCols)

    /**
     * ColumnPath overloads follow the same cols and colsUnTyped pattern as the String ones. Keep the
     * receivers in step across the name, path, property and index groups so each receiver kind
     * offers the same set.
     */
    @JvmName("colsUnTyped")
    @Suppress("INAPPLICABLE_JVM_NAME")
    public override fun ColumnsSelectionDsl<Any>.colsUnTyped(firstCol: ColumnPath, vararg otherCols: ColumnPath): ColumnSet<Any?> = super<ColumnsSelectionDsl>.colsUnTyped(firstCol, *otherCols)

    public override fun ColumnsSelectionDsl<Any>.cols(firstCol: ColumnPath, vararg otherCols: ColumnPath): ColumnSet<Any?> = super<ColumnsSelectionDsl>.cols(firstCol, *otherCols)

    @JvmName("colsUnTyped")
    @Suppress("INAPPLICABLE_JVM_NAME")
    public override fun SingleColumn<Any>.colsUnTyped(firstCol: ColumnPath, vararg otherCols: ColumnPath): ColumnSet<Any?> = super<ColumnsSelectionDsl>.colsUnTyped(firstCol, *otherCols)

    public override fun SingleColumn<Any>.cols(firstCol: ColumnPath, vararg otherCols: ColumnPath): ColumnSet<Any?> = super<ColumnsSelectionDsl>.cols(firstCol, *otherCols)

    @JvmName("colsUnTyped")
    @Suppress("INAPPLICABLE_JVM_NAME")
    public override fun String.colsUnTyped(firstCol: ColumnPath, vararg otherCols: ColumnPath): ColumnSet<Any?> = super<ColumnsSelectionDsl>.colsUnTyped(firstCol, *otherCols)

    public override fun String.cols(firstCol: ColumnPath, vararg otherCols: ColumnPath): ColumnSet<Any?> = super<ColumnsSelectionDsl>.cols(firstCol, *otherCols)

    @JvmName("colsUnTyped")
    @Suppress("INAPPLICABLE_JVM_NAME")
    public override fun KProperty<*>.colsUnTyped(firstCol: ColumnPath, vararg otherCols: ColumnPath): ColumnSet<Any?> = super<ColumnsSelectionDsl>.colsUnTyped(firstCol, *otherCols)

    public override fun KProperty<*>.cols(firstCol: ColumnPath, vararg otherCols: ColumnPath): ColumnSet<Any?> = super<ColumnsSelectionDsl>.cols(firstCol, *otherCols)

    @JvmName("colsUnTyped")
    @Suppress("INAPPLICABLE_JVM_NAME")
    public override fun ColumnPath.colsUnTyped(firstCol: ColumnPath, vararg otherCols: ColumnPath): ColumnSet<Any?> = super<ColumnsSelectionDsl>.colsUnTyped(firstCol, *otherCols)

    public override fun ColumnPath.cols(firstCol: ColumnPath, vararg otherCols: ColumnPath): ColumnSet<Any?> = super<ColumnsSelectionDsl>.cols(firstCol, *otherCols)

    /**
     * The KProperty overloads have no colsUnTyped variant here, unlike the String, ColumnPath, Int
     * and IntRange groups.
     */
    public override fun ColumnsSelectionDsl<Any>.cols(firstCol: KProperty<*>, vararg otherCols: KProperty<*>): ColumnSet<Any?> = super<ColumnsSelectionDsl>.cols(firstCol, *otherCols)

    public override fun SingleColumn<Any>.cols(firstCol: KProperty<*>, vararg otherCols: KProperty<*>): ColumnSet<Any?> = super<ColumnsSelectionDsl>.cols(firstCol, *otherCols)

    public override fun String.cols(firstCol: KProperty<*>, vararg otherCols: KProperty<*>): ColumnSet<Any?> = super<ColumnsSelectionDsl>.cols(firstCol, *otherCols)

    public override fun KProperty<*>.cols(firstCol: KProperty<*>, vararg otherCols: KProperty<*>): ColumnSet<Any?> = super<ColumnsSelectionDsl>.cols(firstCol, *otherCols)

    public override fun ColumnPath.cols(firstCol: KProperty<*>, vararg otherCols: KProperty<*>): ColumnSet<Any?> = super<ColumnsSelectionDsl>.cols(firstCol, *otherCols)

    /**
     * Only the ColumnSet receiver lacks a colsUnTyped variant in the index group. Indices are
     * forwarded unchanged, so any range checking happens in the default implementation.
     */
    public override fun ColumnSet<Any>.cols(firstIndex: Int, vararg otherIndices: Int): ColumnSet<Any?> = super<ColumnsSelectionDsl>.cols(firstIndex, *otherIndices)

    @JvmName("colsUnTyped")
    @Suppress("INAPPLICABLE_JVM_NAME")
    public override fun ColumnsSelectionDsl<Any>.colsUnTyped(firstIndex: Int, vararg otherIndices: Int): ColumnSet<Any?> = super<ColumnsSelectionDsl>.colsUnTyped(firstIndex, *otherIndices)

    public override fun ColumnsSelectionDsl<Any>.cols(firstIndex: Int, vararg otherIndices: Int): ColumnSet<Any?> = super<ColumnsSelectionDsl>.cols(firstIndex, *otherIndices)

    @JvmName("colsUnTyped")
    @Suppress("INAPPLICABLE_JVM_NAME")
    public override fun SingleColumn<Any>.colsUnTyped(firstIndex: Int, vararg otherIndices: Int): ColumnSet<Any?> = super<ColumnsSelectionDsl>.colsUnTyped(firstIndex, *otherIndices)

    public override fun SingleColumn<Any>.cols(firstIndex: Int, vararg otherIndices: Int): ColumnSet<Any?> = super<ColumnsSelectionDsl>.cols(firstIndex, *otherIndices)

    @JvmName("colsUnTyped")
    @Suppress("INAPPLICABLE_JVM_NAME")
    public override fun String.colsUnTyped(firstIndex: Int, vararg otherIndices: Int): ColumnSet<Any?> = super<ColumnsSelectionDsl>.colsUnTyped(firstIndex, *otherIndices)

    public override fun String.cols(firstIndex: Int, vararg otherIndices: Int): ColumnSet<Any?> = super<ColumnsSelectionDsl>.cols(firstIndex, *otherIndices)

    @JvmName("colsUnTyped")
    @Suppress("INAPPLICABLE_JVM_NAME")
    public override fun KProperty<*>.colsUnTyped(firstIndex: Int, vararg otherIndices: Int): ColumnSet<Any?> = super<ColumnsSelectionDsl>.colsUnTyped(firstIndex, *otherIndices)

    public override fun KProperty<*>.cols(firstIndex: Int, vararg otherIndices: Int): ColumnSet<Any?> = super<ColumnsSelectionDsl>.cols(firstIndex, *otherIndices)

    @JvmName("colsUnTyped")
    @Suppress("INAPPLICABLE_JVM_NAME")
    public override fun ColumnPath.colsUnTyped(firstIndex: Int, vararg otherIndices: Int): ColumnSet<Any?> = super<ColumnsSelectionDsl>.colsUnTyped(firstIndex, *otherIndices)

    public override fun ColumnPath.cols(firstIndex: Int, vararg otherIndices: Int): ColumnSet<Any?> = super<ColumnsSelectionDsl>.cols(firstIndex, *otherIndices)

    /**
     * The IntRange is forwarded as given, so an empty range reaches the default as it is. Only
     * ColumnSet has no colsUnTyped counterpart here.
     */
    public override fun ColumnSet<Any>.cols(range: IntRange): ColumnSet<Any?> = super<ColumnsSelectionDsl>.cols(range)

    @JvmName("colsUnTyped")
    @Suppress("INAPPLICABLE_JVM_NAME")
    public override fun ColumnsSelectionDsl<Any>.colsUnTyped(range: IntRange): ColumnSet<Any?> = super<ColumnsSelectionDsl>.colsUnTyped(range)

    public override fun ColumnsSelectionDsl<Any>.cols(range: IntRange): ColumnSet<Any?> = super<ColumnsSelectionDsl>.cols(range)

    @JvmName("colsUnTyped")
    @Suppress("INAPPLICABLE_JVM_NAME")
    public override fun SingleColumn<Any>.colsUnTyped(range: IntRange): ColumnSet<Any?> = super<ColumnsSelectionDsl>.colsUnTyped(range)

    public override fun SingleColumn<Any>.cols(range: IntRange): ColumnSet<Any?> = super<ColumnsSelectionDsl>.cols(range)

    @JvmName("colsUnTyped")
    @Suppress("INAPPLICABLE_JVM_NAME")
    public override fun String.colsUnTyped(range: IntRange): ColumnSet<Any?> = super<ColumnsSelectionDsl>.colsUnTyped(range)

    public override fun String.cols(range: IntRange): ColumnSet<Any?> = super<ColumnsSelectionDsl>.cols(range)

    @JvmName("colsUnTyped")
    @Suppress("INAPPLICABLE_JVM_NAME")
    public override fun KProperty<*>.colsUnTyped(range: IntRange): ColumnSet<Any?> = super<ColumnsSelectionDsl>.colsUnTyped(range)

    public override fun KProperty<*>.cols(range: IntRange): ColumnSet<Any?> = super<ColumnsSelectionDsl>.cols(range)

    @JvmName("colsUnTyped")
    @Suppress("INAPPLICABLE_JVM_NAME")
    public override fun ColumnPath.colsUnTyped(range: IntRange): ColumnSet<Any?> = super<ColumnsSelectionDsl>.colsUnTyped(range)

    public override fun ColumnPath.cols(range: IntRange): ColumnSet<Any?> = super<ColumnsSelectionDsl>.cols(range)

    /**
     * Every rangeTo overload is an operator, so writing a..b inside the DSL resolves to these. All
     * nine pairings of String, KProperty and ColumnReference exist, and removing one would stop that
     * mixed form from compiling against this receiver.
     */
    public override operator fun String.rangeTo(endInclusive: String): ColumnSet<Any?> = super<ColumnsSelectionDsl>.rangeTo(endInclusive)

    public override operator fun String.rangeTo(endInclusive: KProperty<*>): ColumnSet<Any?> = super<ColumnsSelectionDsl>.rangeTo(endInclusive)

    public override operator fun String.rangeTo(endInclusive: ColumnReference<*>): ColumnSet<Any?> = super<ColumnsSelectionDsl>.rangeTo(endInclusive)

    public override operator fun KProperty<*>.rangeTo(endInclusive: String): ColumnSet<Any?> = super<ColumnsSelectionDsl>.rangeTo(endInclusive)

    public override operator fun KProperty<*>.rangeTo(endInclusive: KProperty<*>): ColumnSet<Any?> = super<ColumnsSelectionDsl>.rangeTo(endInclusive)

    public override operator fun KProperty<*>.rangeTo(endInclusive: ColumnReference<*>): ColumnSet<Any?> = super<ColumnsSelectionDsl>.rangeTo(endInclusive)

    public override operator fun ColumnReference<*>.rangeTo(endInclusive: String): ColumnSet<Any?> = super<ColumnsSelectionDsl>.rangeTo(endInclusive)

    public override operator fun ColumnReference<*>.rangeTo(endInclusive: KProperty<*>): ColumnSet<Any?> = super<ColumnsSelectionDsl>.rangeTo(endInclusive)

    public override operator fun ColumnReference<*>.rangeTo(endInclusive: ColumnReference<*>): ColumnSet<Any?> = super<ColumnsSelectionDsl>.rangeTo(endInclusive)

    /**
     * The filter is passed through untouched and the result stays a TransformableColumnSet, not a
     * plain ColumnSet, so callers can still transform it further.
     */
    public override fun ColumnSet<Any>.valueCols(filter: Function1<ColumnWithPath<*>, Boolean>): TransformableColumnSet<Any?> = super<ColumnsSelectionDsl>.valueCols(filter)

    public override fun ColumnsSelectionDsl<Any>.valueCols(filter: Function1<ColumnWithPath<*>, Boolean>): TransformableColumnSet<Any?> = super<ColumnsSelectionDsl>.valueCols(filter)

    public override fun SingleColumn<Any>.valueCols(filter: Function1<ColumnWithPath<*>, Boolean>): TransformableColumnSet<Any?> = super<ColumnsSelectionDsl>.valueCols(filter)

    public override fun String.valueCols(filter: Function1<ColumnWithPath<*>, Boolean>): TransformableColumnSet<Any?> = super<ColumnsSelectionDsl>.valueCols(filter)

    public override fun KProperty<*>.valueCols(filter: Function1<ColumnWithPath<*>, Boolean>): TransformableColumnSet<Any?> = super<ColumnsSelectionDsl>.valueCols(filter)

    public override fun ColumnPath.valueCols(filter: Function1<ColumnWithPath<*>, Boolean>): TransformableColumnSet<Any?> = super<ColumnsSelectionDsl>.valueCols(filter)

    /**
     * The Interpretable annotation sits only on this ColumnSet receiver and not on the other
     * frameCols overloads. Its string must stay exactly "FrameCols0" because it is matched by name.
     */
    @Interpretable("FrameCols0")
    public override fun ColumnSet<Any>.frameCols(filter: Function1<ColumnWithPath<*>, Boolean>): TransformableColumnSet<Any?> = super<ColumnsSelectionDsl>.frameCols(filter)

    public override fun ColumnsSelectionDsl<Any>.frameCols(filter: Function1<ColumnWithPath<*>, Boolean>): TransformableColumnSet<Any?> = super<ColumnsSelectionDsl>.frameCols(filter)

    public override fun SingleColumn<Any>.frameCols(filter: Function1<ColumnWithPath<*>, Boolean>): TransformableColumnSet<Any?> = super<ColumnsSelectionDsl>.frameCols(filter)

    public override fun String.frameCols(filter: Function1<ColumnWithPath<*>, Boolean>): TransformableColumnSet<Any?> = super<ColumnsSelectionDsl>.frameCols(filter)

    public override fun KProperty<*>.frameCols(filter: Function1<ColumnWithPath<*>, Boolean>): TransformableColumnSet<Any?> = super<ColumnsSelectionDsl>.frameCols(filter)

    public override fun ColumnPath.frameCols(filter: Function1<ColumnWithPath<*>, Boolean>): TransformableColumnSet<Any?> = super<ColumnsSelectionDsl>.frameCols(filter)

    /**
     * The colGroups overloads repeat the six receivers used by valueCols and frameCols. Adding a
     * receiver to one family without the others breaks that symmetry.
     */
    public override fun ColumnSet<Any>.colGroups(filter: Function1<ColumnWithPath<*>, Boolean>): TransformableColumnSet<Any?> = super<ColumnsSelectionDsl>.colGroups(filter)

    public override fun ColumnsSelectionDsl<Any>.colGroups(filter: Function1<ColumnWithPath<*>, Boolean>): TransformableColumnSet<Any?> = super<ColumnsSelectionDsl>.colGroups(filter)

    public override fun SingleColumn<Any>.colGroups(filter: Function1<ColumnWithPath<*>, Boolean>): TransformableColumnSet<Any?> = super<ColumnsSelectionDsl>.colGroups(filter)

    public override fun String.colGroups(filter: Function1<ColumnWithPath<*>, Boolean>): TransformableColumnSet<Any?> = super<ColumnsSelectionDsl>.colGroups(filter)

    public override fun KProperty<*>.colGroups(filter: Function1<ColumnWithPath<*>, Boolean>): TransformableColumnSet<Any?> = super<ColumnsSelectionDsl>.colGroups(filter)

    public override fun ColumnPath.colGroups(filter: Function1<ColumnWithPath<*>, Boolean>): TransformableColumnSet<Any?> = super<ColumnsSelectionDsl>.colGroups(filter)

    /**
     * filter comes after a vararg parameter, so it has to be passed by name. Passed positionally, it
     * would be taken as one more ColumnKind and fail to type-check.
     */
    public override fun ColumnSet<Any>.colsOfKind(kind: ColumnKind, vararg others: ColumnKind, filter: Function1<ColumnWithPath<*>, Boolean>): TransformableColumnSet<Any?> = super<ColumnsSelectionDsl>.colsOfKind(kind, *others, filter = filter)

    public override fun ColumnsSelectionDsl<Any>.colsOfKind(kind: ColumnKind, vararg others: ColumnKind, filter: Function1<ColumnWithPath<*>, Boolean>): TransformableColumnSet<Any?> = super<ColumnsSelectionDsl>.colsOfKind(kind, *others, filter = filter)

    public override fun SingleColumn<Any>.colsOfKind(kind: ColumnKind, vararg others: ColumnKind, filter: Function1<ColumnWithPath<*>, Boolean>): TransformableColumnSet<Any?> = super<ColumnsSelectionDsl>.colsOfKind(kind, *others, filter = filter)

    public override fun String.colsOfKind(kind: ColumnKind, vararg others: ColumnKind, filter: Function1<ColumnWithPath<*>, Boolean>): TransformableColumnSet<Any?> = super<ColumnsSelectionDsl>.colsOfKind(kind, *others, filter = filter)

    public override fun KProperty<*>.colsOfKind(kind: ColumnKind, vararg others: ColumnKind, filter: Function1<ColumnWithPath<*>, Boolean>): TransformableColumnSet<Any?> = super<ColumnsSelectionDsl>.colsOfKind(kind, *others, filter = filter)

    public override fun ColumnPath.colsOfKind(kind: ColumnKind, vararg others: ColumnKind, filter: Function1<ColumnWithPath<*>, Boolean>): TransformableColumnSet<Any?> = super<ColumnsSelectionDsl>.colsOfKind(kind, *others, filter = filter)

    /**
     * all takes no arguments, so each override only selects the default for its receiver.
     */
    public override fun ColumnSet<Any>.all(): TransformableColumnSet<Any?> = super<ColumnsSelectionDsl>.all()

    /**
     * The Interpretable annotation is present only on this ColumnsSelectionDsl receiver, not on the
     * ColumnSet one above. Its string "All0" is matched by name and must not change.
     */
    @Interpretable("All0")
    public override fun ColumnsSelectionDsl<Any>.all(): TransformableColumnSet<Any?> = super<ColumnsSelectionDsl>.all()

    // Receiver used when turning a columns selector into a column set.
    // The ColumnsSelectionDsl operations (allUpTo, allColsUpTo, colsAtAnyDepth, colsInGroups,
    // take, drop and select variants) are forwarded to the interface's defaults.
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
