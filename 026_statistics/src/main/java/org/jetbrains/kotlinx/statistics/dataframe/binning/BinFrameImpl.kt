/*
 * Wraps a group-by keyed by double-valued bins as a BinFrame, forwarding every GroupByInternal
 * call to it.
 */
package org.jetbrains.kotlinx.statistics.dataframe.binning

import org.jetbrains.kotlinx.dataframe.api.GroupBy
import org.jetbrains.kotlinx.dataframe.impl.GroupByInternal
import org.jetbrains.kotlinx.statistics.binning.Bin

/**
 * The cast is checked only against GroupByInternal, so construction throws if groupBy does not
 * implement it.
 */
internal class BinFrameImpl<G>(val groupBy: GroupBy<Bin<Double>, G>) : BinFrame<G>, GroupByInternal<Bin<Double>, G> by (groupBy as GroupByInternal<Bin<Double>, G>)
