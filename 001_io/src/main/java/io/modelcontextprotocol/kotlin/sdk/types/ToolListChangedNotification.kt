package io.modelcontextprotocol.kotlin.sdk.types

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * An optional notification from the server to the client, informing it that the list of tools it
 * offers has changed. This may be issued by servers without any previous subscription from the client.
 */
@Serializable
public data class ToolListChangedNotification(public override val params: BaseNotificationParams? = null) :
    ServerNotification {
    /**
     * Forces the method to be serialized even though it equals its default, so the notification
     * always names itself.
     */
    @EncodeDefault
    override val method: Method = Method.Defined.NotificationsToolsListChanged
}
