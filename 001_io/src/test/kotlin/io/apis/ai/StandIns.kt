package io.apis.ai

import java.io.File
import java.net.ServerSocket
import java.net.Socket

/** Starts the outside programs the tests talk to: the LLM stand-in and the real MCP server. */
object StandIns {
    /**
     * Walks up from the working directory to the first ancestor holding a stubs folder; first()
     * throws if none does.
     */
    val root: File = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs").isDirectory }
    /**
     * Checked when StandIns is first touched, so a missing install fails every test that uses it.
     */
    val mcpServerJs = File(root, "stubs/mcp/node_modules/@modelcontextprotocol/server-everything/dist/index.js")
        .also { check(it.isFile) { "run .ci/run first: the MCP test server is not installed" } }

    /** The LLM stand-in, started once for all tests. */
    val llmPort: Int by lazy { startLlm() }

    /**
     * Port 0 lets the OS pick a free port, which is read before the socket closes and the server
     * binds it.
     */
    fun freePort(): Int = ServerSocket(0).use { it.localPort }

    fun startLlm(port: Int = freePort()): Int {
        val process = ProcessBuilder("python3", File(root, "stubs/llm_server.py").path, port.toString())
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        awaitPort(port)
        return port
    }

    fun startMcpHttp(port: Int = freePort()): Process {
        val pb = ProcessBuilder("node", mcpServerJs.path, "streamableHttp").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        pb.environment()["PORT"] = port.toString()
        return pb.start().also { awaitPort(port) }
    }

    fun awaitPort(port: Int) {
        // There are 100 tries 100 ms apart, so after about 10 s error throws
        // IllegalStateException.
        repeat(100) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
            Thread.sleep(100)
        }
        error("nothing answers on port $port")
    }
}
