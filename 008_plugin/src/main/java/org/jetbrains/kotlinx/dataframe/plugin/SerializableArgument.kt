/*
 * Holds a serializable type paired with its variance, as a TypeProjection.
 */
package org.jetbrains.kotlinx.dataframe.plugin

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization needs serializers for both property types to generate this class's
 * serializer.
 */
@Serializable
data class SerializableArgument(val kType: SerializableKType, val variance: SerializableVariance) :
    TypeProjection
