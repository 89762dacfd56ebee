/*
 * Adapts a socket into a function of a byte-frame list, so passing frames to that function sends
 * them through the socket.
 */
package org.jetbrains.kotlinx.jupyter.zmq.server

import kotlin.jvm.internal.FunctionReferenceImpl
import org.jetbrains.kotlinx.jupyter.zmq.protocol.JupyterZmqSocket

// Bound function reference to JupyterZmqSocket.sendBytes on the given socket.
internal class SendBytesReference(receiver: JupyterZmqSocket) :
    FunctionReferenceImpl(1, receiver, JupyterZmqSocket::class.java, "sendBytes", "sendBytes(Ljava/util/List;)V", 0),
    Function1<List<ByteArray>, Unit> {
    /**
     * Casts the receiver kept by the superclass back to the socket and forwards the list
     * unchanged.
     */
    override fun invoke(bytes: List<ByteArray>) {
        (receiver as JupyterZmqSocket).sendBytes(bytes)
    }
}
