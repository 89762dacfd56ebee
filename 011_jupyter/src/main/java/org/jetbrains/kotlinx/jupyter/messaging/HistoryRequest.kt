/*
 * Serializable history request content: required output, raw and access-type fields plus optional
 * filters.
 */
package org.jetbrains.kotlinx.jupyter.messaging

import kotlinx.serialization.Serializable

/**
 * Optional fields missing from the input decode to their null defaults.
 */
@Serializable
class HistoryRequest(
    val output: Boolean,
    val raw: Boolean,
    val hist_access_type: String,
    val session: Int? = null,
    val start: Int? = null,
    val stop: Int? = null,
    val n: Int? = null,
    val pattern: String? = null,
    val unique: Boolean? = null
) : MessageContent()
