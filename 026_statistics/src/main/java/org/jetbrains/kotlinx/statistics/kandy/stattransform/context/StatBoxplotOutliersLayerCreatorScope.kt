/*
 * Exposes an ungrouped boxplot-outliers statistic frame as a layer-building scope. The frame is
 * wrapped in NamedData and handed to StatScope with the parent LayerCreatorScope. The class also
 * implements WithStatBoxplotOutliers, giving layer code direct access to the stat holder and to
 * any column of the frame. This class has no grouping key, unlike its grouped counterpart. Each
 * member forwards to the single df instance without caching, so results always match what df
 * returns at call time.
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
import org.jetbrains.kotlinx.kandy.dsl.internal.dataframe.NamedData
import org.jetbrains.kotlinx.statistics.plotting.boxplotOutliers.models.StatBoxplotOutliers
import org.jetbrains.kotlinx.statistics.plotting.boxplotOutliers.models.StatBoxplotOutliersFrame
import org.jetbrains.kotlinx.statistics.plotting.boxplotOutliers.models.WithStatBoxplotOutliers

/**
 * Both the NamedData passed to StatScope and every accessor below wrap the same df. The data the
 * layer uses and the columns read through this scope therefore cannot drift apart.
 */
internal class StatBoxplotOutliersLayerCreatorScope<X>(
    private val df: StatBoxplotOutliersFrame<X>,
    parent: LayerCreatorScope,
) :
    StatScope(parent, NamedData(df)),
    WithStatBoxplotOutliers<X> {
    /**
     * The getter reads df.stat on each access instead of storing the holder, so the scope holds no
     * reference beyond df itself.
     */
    override val stat: WithStatBoxplotOutliers.StatHolder<X> get() = df.stat

    @RequiredByIntellijPlugin
    fun columns(): List<DataColumn<*>> = df.columns()

    @RequiredByIntellijPlugin
    fun columnsCount(): Int = df.columnsCount()

    /**
     * These overloads answer by top-level name or by ColumnPath; only the path form can reach a
     * column nested inside a group.
     */
    fun containsColumn(name: String): Boolean = df.containsColumn(name)

    fun containsColumn(path: ColumnPath): Boolean = df.containsColumn(path)

    fun getColumnIndex(name: String): Int = df.getColumnIndex(name)

    /**
     * The nullable lookups below return null for an absent column instead of failing, which suits
     * checks for optional columns; the get operators are their non-null equivalents.
     */
    fun getColumnOrNull(name: String): DataColumn<*>? = df.getColumnOrNull(name)

    /**
     * The position is taken in df's column order; behaviour for an index outside the column range
     * comes from df.
     */
    fun getColumnOrNull(index: Int): DataColumn<*>? = df.getColumnOrNull(index)

    /**
     * The ColumnReference and KProperty overloads are deprecated at warning level, so using them
     * still builds but reports a warning. The String, Int, ColumnPath and selector overloads are
     * not marked.
     */
    @AccessApiOverload
    @Deprecated("It's recommended to migrate to the String or Extension Properties Access API https://kotlin.github.io/dataframe/apilevels.html", level = DeprecationLevel.WARNING)
    fun <R> getColumnOrNull(column: ColumnReference<R>): DataColumn<R>? = df.getColumnOrNull(column)

    @AccessApiOverload
    @Deprecated("It's recommended to migrate to the String or Extension Properties Access API https://kotlin.github.io/dataframe/apilevels.html", level = DeprecationLevel.WARNING)
    fun <R> getColumnOrNull(column: KProperty<R>): DataColumn<R>? = df.getColumnOrNull(column)

    fun getColumnOrNull(path: ColumnPath): DataColumn<*>? = df.getColumnOrNull(path)

    /**
     * The selector lambda is typed on StatBoxplotOutliers<X>, so it resolves against the statistic
     * frame's own columns for value type X.
     */
    fun <R> getColumnOrNull(column: ColumnSelector<StatBoxplotOutliers<X>, R>): DataColumn<R>? =
        df.getColumnOrNull(column)

    /**
     * These get operators implement the interface and return a non-null column. Any missing-column
     * outcome is whatever df does for the same call, as nothing here checks first.
     */
    override operator fun get(columnName: String): DataColumn<*> = df[columnName]

    override operator fun get(columnPath: ColumnPath): DataColumn<*> = df[columnPath]

    @AccessApiOverload
    @Deprecated("It's recommended to migrate to the String or Extension Properties Access API https://kotlin.github.io/dataframe/apilevels.html", level = DeprecationLevel.WARNING)
    override operator fun <R> get(column: DataColumn<R>): DataColumn<R> =
        df[column]

    /**
     * The static type of the argument chooses the overload. DataRow elements yield a ColumnGroup
     * and DataFrame elements yield a FrameColumn, matching the df overload of the same shape.
     */
    @AccessApiOverload
    @Deprecated("It's recommended to migrate to the String or Extension Properties Access API https://kotlin.github.io/dataframe/apilevels.html", level = DeprecationLevel.WARNING)
    override operator fun <R> get(column: DataColumn<DataRow<R>>): ColumnGroup<R> =
        df[column]

    @AccessApiOverload
    @Deprecated("It's recommended to migrate to the String or Extension Properties Access API https://kotlin.github.io/dataframe/apilevels.html", level = DeprecationLevel.WARNING)
    override operator fun <R> get(column: DataColumn<DataFrame<R>>): FrameColumn<R> =
        df[column]

    @AccessApiOverload
    @Deprecated("It's recommended to migrate to the String or Extension Properties Access API https://kotlin.github.io/dataframe/apilevels.html", level = DeprecationLevel.WARNING)
    override operator fun <R> get(column: ColumnReference<R>): DataColumn<R> =
        df[column]

    @AccessApiOverload
    @Deprecated("It's recommended to migrate to the String or Extension Properties Access API https://kotlin.github.io/dataframe/apilevels.html", level = DeprecationLevel.WARNING)
    override operator fun <R> get(column: ColumnReference<DataRow<R>>): ColumnGroup<R> =
        df[column]

    @AccessApiOverload
    @Deprecated("It's recommended to migrate to the String or Extension Properties Access API https://kotlin.github.io/dataframe/apilevels.html", level = DeprecationLevel.WARNING)
    override operator fun <R> get(column: ColumnReference<DataFrame<R>>): FrameColumn<R> =
        df[column]

    @AccessApiOverload
    @Deprecated("It's recommended to migrate to the String or Extension Properties Access API https://kotlin.github.io/dataframe/apilevels.html", level = DeprecationLevel.WARNING)
    override operator fun <R> get(column: KProperty<R>): DataColumn<R> =
        df[column]

    @AccessApiOverload
    @Deprecated("It's recommended to migrate to the String or Extension Properties Access API https://kotlin.github.io/dataframe/apilevels.html", level = DeprecationLevel.WARNING)
    override operator fun <R> get(column: KProperty<DataRow<R>>): ColumnGroup<R> =
        df[column]

    @AccessApiOverload
    @Deprecated("It's recommended to migrate to the String or Extension Properties Access API https://kotlin.github.io/dataframe/apilevels.html", level = DeprecationLevel.WARNING)
    override operator fun <R> get(column: KProperty<DataFrame<R>>): FrameColumn<R> =
        df[column]

    /**
     * The multi-column selector returns a list and carries no override, so no supertype declares
     * it. Code holding the scope only as WithStatBoxplotOutliers cannot call it, whereas the
     * single-column selector below is part of that interface.
     */
    operator fun <C> get(columns: ColumnsSelector<StatBoxplotOutliers<X>, C>): List<DataColumn<C>> =
        df[columns]

    override operator fun <C> get(column: ColumnSelector<StatBoxplotOutliers<X>, C>): DataColumn<C> =
        df[column]
}
