package io.modelcontextprotocol.kotlin.sdk.types

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Sent from the client to request a list of resource templates the server has.
 */
@Serializable
public data class ListResourceTemplatesRequest(override val params: PaginatedRequestParams? = null) :
    ClientRequest,
    PaginatedRequest {
    /**
     * Fixed in the class body rather than the constructor, so every instance carries this method.
     * It is always encoded, also where defaults are omitted.
     */
    @OptIn(ExperimentalSerializationApi::class)
    @EncodeDefault
    @Serializable(with = MethodSerializer::class)
    override val method: Method = Method.Defined.ResourcesTemplatesList
}
