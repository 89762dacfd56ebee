/*
 * Holds a tool call's id, name and argument text, which toProtocol turns into a ProtocolToolCall.
 */
package io.apis.ai.engine

import io.apis.ai.llm.ProtocolToolCall

class MutableCall(val id: String) {
    var name: String = ""
    val args = StringBuilder()

    fun toProtocol() = ProtocolToolCall(id, name, args.toString())
}
