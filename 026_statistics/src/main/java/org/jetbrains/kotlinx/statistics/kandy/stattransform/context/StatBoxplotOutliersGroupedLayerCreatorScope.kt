/*
 * Exposes a grouped boxplot-outliers statistic result as a layer-building scope. The grouped
 * result is wrapped in GroupedData and handed to StatScope with the parent LayerCreatorScope. The
 * class also implements WithStatBoxplotOutliersGrouped, so layer code can reach the grouping key,
 * the stat holder and any column of the result directly. Every member reads through to the one gb
 * instance and keeps no state of its own. The column members mirror the DataFrame access API in
 * three families: nullable lookups, non-null get operators, and selectors typed over
 * StatBoxplotOutliers<X>.
 */
package org.jetbrains.kotlinx.statistics.kandy.stattransform.context

import kotlin.reflect.KProperty
import org.jetbrains.kotlinx.dataframe.ColumnSelector
import org.jetbrains.kotlinx.dataframe.ColumnsSelector
import org.jetbrains.kotlinx.dataframe.DataColumn
import org.jetbrains.kotlinx.dataframe.DataFrame
import org.jetbrains.kotlinx.dataframe.DataRow
import org.jetbrains.kotlinx.dataframe.annotations.AccessApiOverload
import org.jetbrains.kotlinx.dataframe.annotations.RequiredByIntellijPlugin
import org.jetbrains.kotlinx.dataframe.columns.ColumnGroup
import org.jetbrains.kotlinx.dataframe.columns.ColumnPath
import org.jetbrains.kotlinx.dataframe.columns.ColumnReference
import org.jetbrains.kotlinx.dataframe.columns.FrameColumn
import org.jetbrains.kotlinx.kandy.dsl.internal.LayerCreatorScope
import org.jetbrains.kotlinx.kandy.dsl.internal.dataframe.GroupedData
import org.jetbrains.kotlinx.statistics.plotting.boxplotOutliers.models.StatBoxplotOutliers
import org.jetbrains.kotlinx.statistics.plotting.boxplotOutliers.models.StatBoxplotOutliersGroupBy
import org.jetbrains.kotlinx.statistics.plotting.boxplotOutliers.models.WithStatBoxplotOutliers
import org.jetbrains.kotlinx.statistics.plotting.boxplotOutliers.models.WithStatBoxplotOutliersGrouped

/**
 * The StatScope base and all the members below are built from the same gb. The data the layer
 * receives and the columns code reads here therefore come from one source, and splitting them
 * across different objects would let the two disagree.
 */
internal class StatBoxplotOutliersGroupedLayerCreatorScope<T, X>(
    private val gb: StatBoxplotOutliersGroupBy<T, X>,
    parent: LayerCreatorScope,
) :
    StatScope(parent, GroupedData(gb)),
    WithStatBoxplotOutliersGrouped<T, X> {
    /**
     * These are getters, not stored values: each read of key or stat goes to gb, so no separate
     * copy of the key group or stat holder lives in this scope.
     */
    override val key: ColumnGroup<T> get() = gb.key
    override val stat: WithStatBoxplotOutliers.StatHolder<X> get() = gb.stat

    @RequiredByIntellijPlugin
    fun columns(): List<DataColumn<*>> = gb.columns()

    @RequiredByIntellijPlugin
    fun columnsCount(): Int = gb.columnsCount()

    /**
     * Name and path are separate overloads because a ColumnPath can address a column nested inside
     * a column group, which a plain name cannot.
     */
    fun containsColumn(name: String): Boolean = gb.containsColumn(name)

    fun containsColumn(path: ColumnPath): Boolean = gb.containsColumn(path)

    fun getColumnIndex(name: String): Int = gb.getColumnIndex(name)

    /**
     * The getColumnOrNull family returns null when gb finds no match, so callers can probe for
     * optional columns; the get operators further down are the non-null counterparts.
     */
    fun getColumnOrNull(name: String): DataColumn<*>? = gb.getColumnOrNull(name)

    /**
     * Looks up by position in gb's column order; what an out-of-range index does is decided by gb.
     */
    fun getColumnOrNull(index: Int): DataColumn<*>? = gb.getColumnOrNull(index)

    /**
     * Only the reference and property overloads carry the warning-level deprecation. They still
     * compile, but callers get a warning, while the name, index, path and selector forms stay
     * unmarked.
     */
    @AccessApiOverload
    @Deprecated("It's recommended to migrate to the String or Extension Properties Access API https://kotlin.github.io/dataframe/apilevels.html", level = DeprecationLevel.WARNING)
    fun <R> getColumnOrNull(column: ColumnReference<R>): DataColumn<R>? = gb.getColumnOrNull(column)

    @AccessApiOverload
    @Deprecated("It's recommended to migrate to the String or Extension Properties Access API https://kotlin.github.io/dataframe/apilevels.html", level = DeprecationLevel.WARNING)
    fun <R> getColumnOrNull(column: KProperty<R>): DataColumn<R>? = gb.getColumnOrNull(column)

    fun getColumnOrNull(path: ColumnPath): DataColumn<*>? = gb.getColumnOrNull(path)

    /**
     * The selector is typed against StatBoxplotOutliers<X>, so its lambda is resolved against the
     * statistic's columns for the X value type rather than an arbitrary frame.
     */
    fun <R> getColumnOrNull(column: ColumnSelector<StatBoxplotOutliers<X>, R>): DataColumn<R>? =
        gb.getColumnOrNull(column)

    /**
     * The get operators override interface members and promise a non-null column, unlike
     * getColumnOrNull; how a missing column is handled is left entirely to gb.
     */
    override operator fun get(columnName: String): DataColumn<*> = gb[columnName]

    override operator fun get(columnPath: ColumnPath): DataColumn<*> = gb[columnPath]

    @AccessApiOverload
    @Deprecated("It's recommended to migrate to the String or Extension Properties Access API https://kotlin.github.io/dataframe/apilevels.html", level = DeprecationLevel.WARNING)
    override operator fun <R> get(column: DataColumn<R>): DataColumn<R> =
        gb[column]

    /**
     * The element type of the argument picks the return kind. A column of DataRow comes back as a
     * ColumnGroup and a column of DataFrame as a FrameColumn, each forwarded to the gb overload
     * chosen by that same static type.
     */
    @AccessApiOverload
    @Deprecated("It's recommended to migrate to the String or Extension Properties Access API https://kotlin.github.io/dataframe/apilevels.html", level = DeprecationLevel.WARNING)
    override operator fun <R> get(column: DataColumn<DataRow<R>>): ColumnGroup<R> =
        gb[column]

    @AccessApiOverload
    @Deprecated("It's recommended to migrate to the String or Extension Properties Access API https://kotlin.github.io/dataframe/apilevels.html", level = DeprecationLevel.WARNING)
    override operator fun <R> get(column: DataColumn<DataFrame<R>>): FrameColumn<R> =
        gb[column]

    @AccessApiOverload
    @Deprecated("It's recommended to migrate to the String or Extension Properties Access API https://kotlin.github.io/dataframe/apilevels.html", level = DeprecationLevel.WARNING)
    override operator fun <R> get(column: ColumnReference<R>): DataColumn<R> =
        gb[column]

    @AccessApiOverload
    @Deprecated("It's recommended to migrate to the String or Extension Properties Access API https://kotlin.github.io/dataframe/apilevels.html", level = DeprecationLevel.WARNING)
    override operator fun <R> get(column: ColumnReference<DataRow<R>>): ColumnGroup<R> =
        gb[column]

    @AccessApiOverload
    @Deprecated("It's recommended to migrate to the String or Extension Properties Access API https://kotlin.github.io/dataframe/apilevels.html", level = DeprecationLevel.WARNING)
    override operator fun <R> get(column: ColumnReference<DataFrame<R>>): FrameColumn<R> =
        gb[column]

    @AccessApiOverload
    @Deprecated("It's recommended to migrate to the String or Extension Properties Access API https://kotlin.github.io/dataframe/apilevels.html", level = DeprecationLevel.WARNING)
    override operator fun <R> get(column: KProperty<R>): DataColumn<R> =
        gb[column]

    @AccessApiOverload
    @Deprecated("It's recommended to migrate to the String or Extension Properties Access API https://kotlin.github.io/dataframe/apilevels.html", level = DeprecationLevel.WARNING)
    override operator fun <R> get(column: KProperty<DataRow<R>>): ColumnGroup<R> =
        gb[column]

    @AccessApiOverload
    @Deprecated("It's recommended to migrate to the String or Extension Properties Access API https://kotlin.github.io/dataframe/apilevels.html", level = DeprecationLevel.WARNING)
    override operator fun <R> get(column: KProperty<DataFrame<R>>): FrameColumn<R> =
        gb[column]

    /**
     * This plural selector returns a list and, unlike the single-column selector below it, is not
     * an override, so neither supertype declares it; it is reachable only through this class's own
     * type.
     */
    operator fun <C> get(columns: ColumnsSelector<StatBoxplotOutliers<X>, C>): List<DataColumn<C>> =
        gb[columns]

    override operator fun <C> get(column: ColumnSelector<StatBoxplotOutliers<X>, C>): DataColumn<C> =
        gb[column]
}
