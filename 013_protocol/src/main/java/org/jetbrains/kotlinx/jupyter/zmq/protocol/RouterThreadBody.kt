package org.jetbrains.kotlinx.jupyter.zmq.protocol

// Body of the router thread: runs the socket's message router loop.
private class RouterThreadBody(private val socket: ZmqSocketWithCancellationImpl) :
    () -> Unit {
    override fun invoke() {
        // The router thread ends once messageRouterLoop returns or throws.
        socket.messageRouterLoop()
    }
}
