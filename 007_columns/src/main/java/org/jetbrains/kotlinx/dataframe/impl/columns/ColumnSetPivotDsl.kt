/*
 * Supplies the PivotDsl column selectors over a given DataFrame. The class hands the frame and its
 * unresolved-column policy to DataFrameReceiver, and each selector's result comes wholly from
 * PivotDsl's default body. Every override is a member extension, so a caller reaches it only while
 * an instance of this class is an implicit receiver. The left-hand receiver (a column set, single
 * column, name, path or property) flows into the super call implicitly. No member here holds state
 * of its own.
 */
package org.jetbrains.kotlinx.dataframe.impl.columns

import kotlin.reflect.KProperty
import org.jetbrains.kotlinx.dataframe.DataFrame
import org.jetbrains.kotlinx.dataframe.annotations.Interpretable
import org.jetbrains.kotlinx.dataframe.api.ColumnsSelectionDsl
import org.jetbrains.kotlinx.dataframe.api.PivotDsl
import org.jetbrains.kotlinx.dataframe.columns.ColumnPath
import org.jetbrains.kotlinx.dataframe.columns.ColumnReference
import org.jetbrains.kotlinx.dataframe.columns.ColumnSet
import org.jetbrains.kotlinx.dataframe.columns.SingleColumn
import org.jetbrains.kotlinx.dataframe.columns.UnresolvedColumnsPolicy
import org.jetbrains.kotlinx.dataframe.impl.DataFrameReceiver

// Each member here forwards a column selector to the interface's default implementation.
internal class ColumnSetPivotDsl<T>(
    df: DataFrame<T>,
    unresolvedColumnsPolicy: UnresolvedColumnsPolicy,
) : DataFrameReceiver<T>(df, unresolvedColumnsPolicy), PivotDsl<T> {
    /**
     * The qualified super call runs PivotDsl's body with the same ColumnSet receiver. An
     * unqualified all() here would resolve back to this very override and recurse until the stack
     * overflows.
     */
    override fun ColumnSet<Any?>.all(): TransformableColumnSet<Any?> =
            super<PivotDsl>.all()


    @Interpretable("All0")
    override fun ColumnsSelectionDsl<*>.all(): TransformableColumnSet<Any?> = super<PivotDsl>.all()


    /**
     * The allCols overloads return TransformableColumnSet as PivotDsl declares. Kotlin lets an
     * override narrow a return type but never widen it, so these cannot be loosened to plain
     * ColumnSet.
     */
    override fun SingleColumn<Any?>.allCols(): TransformableColumnSet<Any?>
            = super<PivotDsl>.allCols()


    /**
     * With a String receiver a caller starts from a column name; the name is handed to the default
     * body unchanged, and nothing here checks that it exists.
     */
    override fun String.allCols(): TransformableColumnSet<Any?>
            = super<PivotDsl>.allCols()


    /**
     * KProperty<*> takes a property of any value type as the starting column.
     */
    override fun KProperty<*>.allCols(): TransformableColumnSet<Any?>
            = super<PivotDsl>.allCols()


    /**
     * A ColumnPath receiver names a column that may sit inside nested groups, rather than a single
     * top-level name.
     */
    override fun ColumnPath.allCols(): TransformableColumnSet<Any?>
            = super<PivotDsl>.allCols()


    /**
     * Function1<*, ...> is star-projected on its input, so this body could not call the function
     * with any real argument; it only passes it on. Only the ColumnSet receiver groups take this
     * one-argument function shape.
     */
    override fun ColumnSet<Any?>.allAfter(column: Function1<*, ColumnReference<Any?>>): ColumnSet<Any?>
            = super<PivotDsl>.allAfter(column)


    /**
     * Overloads that differ only in the anchor's type are picked at compile time from the
     * argument's static type. A String holding path-like text still lands in the String overload,
     * not this one.
     */
    override fun ColumnSet<Any?>.allAfter(column: ColumnPath): ColumnSet<Any?>
            = super<PivotDsl>.allAfter(column)


    override fun ColumnSet<Any?>.allAfter(column: String): ColumnSet<Any?>
            = super<PivotDsl>.allAfter(column)


    /**
     * The anchor may also be given as a ColumnReference, which is passed along as is.
     */
    override fun ColumnSet<Any?>.allAfter(column: ColumnReference<Any?>): ColumnSet<Any?>
            = super<PivotDsl>.allAfter(column)


    override fun ColumnSet<Any?>.allAfter(column: KProperty<*>): ColumnSet<Any?>
            = super<PivotDsl>.allAfter(column)


    /**
     * Function2 with these type arguments is the same type as
     * ColumnsSelectionDsl<Any?>.(ColumnsSelectionDsl<Any?>) -> SingleColumn<Any?>, so a receiver
     * lambda that picks one column fits this parameter.
     */
    override fun ColumnsSelectionDsl<*>.allAfter(column: Function2<ColumnsSelectionDsl<Any?>, ColumnsSelectionDsl<Any?>, SingleColumn<Any?>>): ColumnSet<Any?>
            = super<PivotDsl>.allAfter(column)


    /**
     * A ColumnsSelectionDsl receiver means the call starts from the selection scope itself instead
     * of from a column set built earlier.
     */
    override fun ColumnsSelectionDsl<*>.allAfter(column: ColumnPath): ColumnSet<Any?>
            = super<PivotDsl>.allAfter(column)


    override fun ColumnsSelectionDsl<*>.allAfter(column: String): ColumnSet<Any?>
            = super<PivotDsl>.allAfter(column)


    override fun ColumnsSelectionDsl<*>.allAfter(column: ColumnReference<Any?>): ColumnSet<Any?>
            = super<PivotDsl>.allAfter(column)


    override fun ColumnsSelectionDsl<*>.allAfter(column: KProperty<*>): ColumnSet<Any?>
            = super<PivotDsl>.allAfter(column)


    /**
     * Both the SingleColumn receiver and the anchor argument go straight into the super call;
     * neither is inspected, copied or resolved here.
     */
    override fun SingleColumn<Any?>.allColsAfter(column: Function2<ColumnsSelectionDsl<Any?>, ColumnsSelectionDsl<Any?>, SingleColumn<Any?>>): ColumnSet<Any?>
            = super<PivotDsl>.allColsAfter(column)


    override fun SingleColumn<Any?>.allColsAfter(column: ColumnPath): ColumnSet<Any?>
            = super<PivotDsl>.allColsAfter(column)


    override fun SingleColumn<Any?>.allColsAfter(column: String): ColumnSet<Any?>
            = super<PivotDsl>.allColsAfter(column)


    override fun SingleColumn<Any?>.allColsAfter(column: ColumnReference<Any?>): ColumnSet<Any?>
            = super<PivotDsl>.allColsAfter(column)


    override fun SingleColumn<Any?>.allColsAfter(column: KProperty<*>): ColumnSet<Any?>
            = super<PivotDsl>.allColsAfter(column)


    /**
     * Overload choice uses the extension receiver's type as well as the parameter's, so String,
     * KProperty and ColumnPath receivers each need their own set of five overloads.
     */
    override fun String.allColsAfter(column: Function2<ColumnsSelectionDsl<Any?>, ColumnsSelectionDsl<Any?>, SingleColumn<Any?>>): ColumnSet<Any?>
            = super<PivotDsl>.allColsAfter(column)


    override fun String.allColsAfter(column: ColumnPath): ColumnSet<Any?>
            = super<PivotDsl>.allColsAfter(column)


    /**
     * Here both the receiver and the anchor are plain names; a name string and a path object are
     * never confused, because each maps to its own overload.
     */
    override fun String.allColsAfter(column: String): ColumnSet<Any?>
            = super<PivotDsl>.allColsAfter(column)


    override fun String.allColsAfter(column: ColumnReference<Any?>): ColumnSet<Any?>
            = super<PivotDsl>.allColsAfter(column)


    override fun String.allColsAfter(column: KProperty<*>): ColumnSet<Any?>
            = super<PivotDsl>.allColsAfter(column)


    /**
     * Receivers and parameters are non-null types, so Kotlin callers cannot pass null to any of
     * these overloads.
     */
    override fun KProperty<*>.allColsAfter(column: Function2<ColumnsSelectionDsl<Any?>, ColumnsSelectionDsl<Any?>, SingleColumn<Any?>>): ColumnSet<Any?>
            = super<PivotDsl>.allColsAfter(column)


    override fun KProperty<*>.allColsAfter(column: ColumnPath): ColumnSet<Any?>
            = super<PivotDsl>.allColsAfter(column)


    override fun KProperty<*>.allColsAfter(column: String): ColumnSet<Any?>
            = super<PivotDsl>.allColsAfter(column)


    override fun KProperty<*>.allColsAfter(column: ColumnReference<Any?>): ColumnSet<Any?>
            = super<PivotDsl>.allColsAfter(column)


    override fun KProperty<*>.allColsAfter(column: KProperty<*>): ColumnSet<Any?>
            = super<PivotDsl>.allColsAfter(column)


    /**
     * A ColumnPath receiver paired with a lambda anchor follows the same forwarding as the other
     * receiver kinds.
     */
    override fun ColumnPath.allColsAfter(column: Function2<ColumnsSelectionDsl<Any?>, ColumnsSelectionDsl<Any?>, SingleColumn<Any?>>): ColumnSet<Any?>
            = super<PivotDsl>.allColsAfter(column)


    override fun ColumnPath.allColsAfter(column: ColumnPath): ColumnSet<Any?>
            = super<PivotDsl>.allColsAfter(column)


    override fun ColumnPath.allColsAfter(column: String): ColumnSet<Any?>
            = super<PivotDsl>.allColsAfter(column)


    override fun ColumnPath.allColsAfter(column: ColumnReference<Any?>): ColumnSet<Any?>
            = super<PivotDsl>.allColsAfter(column)


    override fun ColumnPath.allColsAfter(column: KProperty<*>): ColumnSet<Any?>
            = super<PivotDsl>.allColsAfter(column)


    /**
     * The allFrom group repeats the allAfter overload pattern; every argument shape and receiver
     * kind maps to the PivotDsl member with the same signature.
     */
    override fun ColumnSet<Any?>.allFrom(column: Function1<*, ColumnReference<Any?>>): ColumnSet<Any?>
            = super<PivotDsl>.allFrom(column)


    override fun ColumnSet<Any?>.allFrom(column: ColumnPath): ColumnSet<Any?>
            = super<PivotDsl>.allFrom(column)


    override fun ColumnSet<Any?>.allFrom(column: String): ColumnSet<Any?>
            = super<PivotDsl>.allFrom(column)


    override fun ColumnSet<Any?>.allFrom(column: ColumnReference<Any?>): ColumnSet<Any?>
            = super<PivotDsl>.allFrom(column)


    override fun ColumnSet<Any?>.allFrom(column: KProperty<*>): ColumnSet<Any?>
            = super<PivotDsl>.allFrom(column)


    /**
     * As with allAfter, a lambda anchor on a ColumnsSelectionDsl receiver uses the two-argument
     * function form.
     */
    override fun ColumnsSelectionDsl<*>.allFrom(column: Function2<ColumnsSelectionDsl<Any?>, ColumnsSelectionDsl<Any?>, SingleColumn<Any?>>): ColumnSet<Any?>
            = super<PivotDsl>.allFrom(column)


    override fun ColumnsSelectionDsl<*>.allFrom(column: ColumnPath): ColumnSet<Any?>
            = super<PivotDsl>.allFrom(column)


    override fun ColumnsSelectionDsl<*>.allFrom(column: String): ColumnSet<Any?>
            = super<PivotDsl>.allFrom(column)


    override fun ColumnsSelectionDsl<*>.allFrom(column: ColumnReference<Any?>): ColumnSet<Any?>
            = super<PivotDsl>.allFrom(column)


    override fun ColumnsSelectionDsl<*>.allFrom(column: KProperty<*>): ColumnSet<Any?>
            = super<PivotDsl>.allFrom(column)


    /**
     * Each override must match a PivotDsl signature exactly, including generic arguments such as
     * Any?, or the override modifier will not compile.
     */
    override fun SingleColumn<Any?>.allColsFrom(column: Function2<ColumnsSelectionDsl<Any?>, ColumnsSelectionDsl<Any?>, SingleColumn<Any?>>): ColumnSet<Any?>
            = super<PivotDsl>.allColsFrom(column)


    override fun SingleColumn<Any?>.allColsFrom(column: ColumnPath): ColumnSet<Any?>
            = super<PivotDsl>.allColsFrom(column)


    override fun SingleColumn<Any?>.allColsFrom(column: String): ColumnSet<Any?>
            = super<PivotDsl>.allColsFrom(column)


    override fun SingleColumn<Any?>.allColsFrom(column: ColumnReference<Any?>): ColumnSet<Any?>
            = super<PivotDsl>.allColsFrom(column)


    override fun SingleColumn<Any?>.allColsFrom(column: KProperty<*>): ColumnSet<Any?>
            = super<PivotDsl>.allColsFrom(column)


    /**
     * A change made to one receiver group has to be repeated in the parallel String, KProperty and
     * ColumnPath groups to keep callers' options the same.
     */
    override fun String.allColsFrom(column: Function2<ColumnsSelectionDsl<Any?>, ColumnsSelectionDsl<Any?>, SingleColumn<Any?>>): ColumnSet<Any?>
            = super<PivotDsl>.allColsFrom(column)


    override fun String.allColsFrom(column: ColumnPath): ColumnSet<Any?>
            = super<PivotDsl>.allColsFrom(column)


    override fun String.allColsFrom(column: String): ColumnSet<Any?>
            = super<PivotDsl>.allColsFrom(column)


    override fun String.allColsFrom(column: ColumnReference<Any?>): ColumnSet<Any?>
            = super<PivotDsl>.allColsFrom(column)


    override fun String.allColsFrom(column: KProperty<*>): ColumnSet<Any?>
            = super<PivotDsl>.allColsFrom(column)


    override fun KProperty<*>.allColsFrom(column: Function2<ColumnsSelectionDsl<Any?>, ColumnsSelectionDsl<Any?>, SingleColumn<Any?>>): ColumnSet<Any?>
            = super<PivotDsl>.allColsFrom(column)


    override fun KProperty<*>.allColsFrom(column: ColumnPath): ColumnSet<Any?>
            = super<PivotDsl>.allColsFrom(column)


    override fun KProperty<*>.allColsFrom(column: String): ColumnSet<Any?>
            = super<PivotDsl>.allColsFrom(column)


    override fun KProperty<*>.allColsFrom(column: ColumnReference<Any?>): ColumnSet<Any?>
            = super<PivotDsl>.allColsFrom(column)


    override fun KProperty<*>.allColsFrom(column: KProperty<*>): ColumnSet<Any?>
            = super<PivotDsl>.allColsFrom(column)


    override fun ColumnPath.allColsFrom(column: Function2<ColumnsSelectionDsl<Any?>, ColumnsSelectionDsl<Any?>, SingleColumn<Any?>>): ColumnSet<Any?>
            = super<PivotDsl>.allColsFrom(column)


    override fun ColumnPath.allColsFrom(column: ColumnPath): ColumnSet<Any?>
            = super<PivotDsl>.allColsFrom(column)


    override fun ColumnPath.allColsFrom(column: String): ColumnSet<Any?>
            = super<PivotDsl>.allColsFrom(column)


    override fun ColumnPath.allColsFrom(column: ColumnReference<Any?>): ColumnSet<Any?>
            = super<PivotDsl>.allColsFrom(column)


    override fun ColumnPath.allColsFrom(column: KProperty<*>): ColumnSet<Any?>
            = super<PivotDsl>.allColsFrom(column)


    /**
     * The allBefore group keeps the allAfter pattern; the return type stays ColumnSet, not
     * TransformableColumnSet.
     */
    override fun ColumnSet<Any?>.allBefore(column: Function1<*, ColumnReference<Any?>>): ColumnSet<Any?>
            = super<PivotDsl>.allBefore(column)


    override fun ColumnSet<Any?>.allBefore(column: ColumnPath): ColumnSet<Any?>
            = super<PivotDsl>.allBefore(column)


    override fun ColumnSet<Any?>.allBefore(column: String): ColumnSet<Any?>
            = super<PivotDsl>.allBefore(column)


    override fun ColumnSet<Any?>.allBefore(column: ColumnReference<Any?>): ColumnSet<Any?>
            = super<PivotDsl>.allBefore(column)


    override fun ColumnSet<Any?>.allBefore(column: KProperty<*>): ColumnSet<Any?>
            = super<PivotDsl>.allBefore(column)


    /**
     * The selection-scope receiver again takes the two-argument lambda, in contrast with the
     * ColumnSet receiver's Function1 form.
     */
    override fun ColumnsSelectionDsl<*>.allBefore(column: Function2<ColumnsSelectionDsl<Any?>, ColumnsSelectionDsl<Any?>, SingleColumn<Any?>>): ColumnSet<Any?>
            = super<PivotDsl>.allBefore(column)


    override fun ColumnsSelectionDsl<*>.allBefore(column: ColumnPath): ColumnSet<Any?>
            = super<PivotDsl>.allBefore(column)


    override fun ColumnsSelectionDsl<*>.allBefore(column: String): ColumnSet<Any?>
            = super<PivotDsl>.allBefore(column)


    override fun ColumnsSelectionDsl<*>.allBefore(column: ColumnReference<Any?>): ColumnSet<Any?>
            = super<PivotDsl>.allBefore(column)


    override fun ColumnsSelectionDsl<*>.allBefore(column: KProperty<*>): ColumnSet<Any?>
            = super<PivotDsl>.allBefore(column)


    /**
     * Because the receiver is carried implicitly, no receiver expression is written before the
     * super call.
     */
    override fun SingleColumn<Any?>.allColsBefore(column: Function2<ColumnsSelectionDsl<Any?>, ColumnsSelectionDsl<Any?>, SingleColumn<Any?>>): ColumnSet<Any?>
            = super<PivotDsl>.allColsBefore(column)


    override fun SingleColumn<Any?>.allColsBefore(column: ColumnPath): ColumnSet<Any?>
            = super<PivotDsl>.allColsBefore(column)


    override fun SingleColumn<Any?>.allColsBefore(column: String): ColumnSet<Any?>
            = super<PivotDsl>.allColsBefore(column)


    override fun SingleColumn<Any?>.allColsBefore(column: ColumnReference<Any?>): ColumnSet<Any?>
            = super<PivotDsl>.allColsBefore(column)


    override fun SingleColumn<Any?>.allColsBefore(column: KProperty<*>): ColumnSet<Any?>
            = super<PivotDsl>.allColsBefore(column)


    /**
     * The name receiver is left unresolved here; it is only read by the default body.
     */
    override fun String.allColsBefore(column: Function2<ColumnsSelectionDsl<Any?>, ColumnsSelectionDsl<Any?>, SingleColumn<Any?>>): ColumnSet<Any?>
            = super<PivotDsl>.allColsBefore(column)


    override fun String.allColsBefore(column: ColumnPath): ColumnSet<Any?>
            = super<PivotDsl>.allColsBefore(column)


    override fun String.allColsBefore(column: String): ColumnSet<Any?>
            = super<PivotDsl>.allColsBefore(column)


    override fun String.allColsBefore(column: ColumnReference<Any?>): ColumnSet<Any?>
            = super<PivotDsl>.allColsBefore(column)


    override fun String.allColsBefore(column: KProperty<*>): ColumnSet<Any?>
            = super<PivotDsl>.allColsBefore(column)


    /**
     * Property receivers can combine with any of the five anchor forms.
     */
    override fun KProperty<*>.allColsBefore(column: Function2<ColumnsSelectionDsl<Any?>, ColumnsSelectionDsl<Any?>, SingleColumn<Any?>>): ColumnSet<Any?>
            = super<PivotDsl>.allColsBefore(column)


    override fun KProperty<*>.allColsBefore(column: ColumnPath): ColumnSet<Any?>
            = super<PivotDsl>.allColsBefore(column)


    override fun KProperty<*>.allColsBefore(column: String): ColumnSet<Any?>
            = super<PivotDsl>.allColsBefore(column)


    override fun KProperty<*>.allColsBefore(column: ColumnReference<Any?>): ColumnSet<Any?>
            = super<PivotDsl>.allColsBefore(column)


    override fun KProperty<*>.allColsBefore(column: KProperty<*>): ColumnSet<Any?>
            = super<PivotDsl>.allColsBefore(column)


    /**
     * A path receiver combined with a lambda anchor passes both values on without change.
     */
    override fun ColumnPath.allColsBefore(column: Function2<ColumnsSelectionDsl<Any?>, ColumnsSelectionDsl<Any?>, SingleColumn<Any?>>): ColumnSet<Any?>
            = super<PivotDsl>.allColsBefore(column)


    override fun ColumnPath.allColsBefore(column: ColumnPath): ColumnSet<Any?>
            = super<PivotDsl>.allColsBefore(column)


    override fun ColumnPath.allColsBefore(column: String): ColumnSet<Any?>
            = super<PivotDsl>.allColsBefore(column)


    override fun ColumnPath.allColsBefore(column: ColumnReference<Any?>): ColumnSet<Any?>
            = super<PivotDsl>.allColsBefore(column)


    override fun ColumnPath.allColsBefore(column: KProperty<*>): ColumnSet<Any?>
            = super<PivotDsl>.allColsBefore(column)


    /**
     * allUpTo on a ColumnSet also takes the star-projected Function1, which this body can only
     * forward, not call.
     */
    override fun ColumnSet<Any?>.allUpTo(column: Function1<*, ColumnReference<Any?>>): ColumnSet<Any?>
            = super<PivotDsl>.allUpTo(column)


    /**
     * Like every member here, this returns exactly what the PivotDsl default returns, without
     * wrapping or filtering.
     */
    override fun ColumnSet<Any?>.allUpTo(column: ColumnPath): ColumnSet<Any?>
            = super<PivotDsl>.allUpTo(column)


}
