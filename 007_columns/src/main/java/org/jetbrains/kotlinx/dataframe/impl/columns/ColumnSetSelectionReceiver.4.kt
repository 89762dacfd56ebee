package org.jetbrains.kotlinx.dataframe.impl.columns

import kotlin.jvm.JvmName
import kotlin.ranges.IntRange
import kotlin.reflect.KProperty
import org.jetbrains.kotlinx.dataframe.annotations.Interpretable
import org.jetbrains.kotlinx.dataframe.api.ColumnsSelectionDsl
import org.jetbrains.kotlinx.dataframe.columns.ColumnKind
import org.jetbrains.kotlinx.dataframe.columns.ColumnPath
import org.jetbrains.kotlinx.dataframe.columns.ColumnReference
import org.jetbrains.kotlinx.dataframe.columns.ColumnSet
import org.jetbrains.kotlinx.dataframe.columns.ColumnWithPath
import org.jetbrains.kotlinx.dataframe.columns.SingleColumn
import org.jetbrains.kotlinx.dataframe.impl.DataFrameReceiver

// A data frame receiver that also serves as the column selection DSL. The overloads of cols,
// colsUnTyped, rangeTo, valueCols, frameCols, colGroups, colsOfKind and all each forward to the
// interface's default implementation.
public class ColumnSetSelectionReceiver() :
  ColumnsSelectionDsl<Any>,
  DataFrameReceiver<Any>() {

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
}
