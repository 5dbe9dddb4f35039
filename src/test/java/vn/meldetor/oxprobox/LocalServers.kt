package vn.meldetor.oxprobox

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import org.junit.runner.Description
import org.junit.runner.Result
import org.junit.runner.notification.RunListener
import stubs.BackendStub

/**
 * Brings up what the app talks to before any test runs, and down after the last: the backend stand-in of
 * stubs/ (HTTPS on 443; the JVM maps the app's host names to this machine, see pom.xml) and a local
 * mosquitto on 1883 unless one already listens there. Registered with surefire as a JUnit listener.
 */
class LocalServers : RunListener() {
    private var broker: Process? = null

    override fun testRunStarted(description: Description?) {
        BackendStub.start()
        if (listening(BROKER_PORT)) return
        File(".build").mkdirs()
        broker = ProcessBuilder("/usr/sbin/mosquitto", "-p", "$BROKER_PORT")
            .redirectErrorStream(true)
            .redirectOutput(File(".build/mosquitto.log"))
            .start()
        repeat(100) {
            if (listening(BROKER_PORT)) return
            Thread.sleep(100)
        }
        error("mosquitto did not start, see .build/mosquitto.log")
    }

    override fun testRunFinished(result: Result?) {
        broker?.destroy()
        BackendStub.stop()
    }

    private fun listening(port: Int): Boolean =
        runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) } }.isSuccess

    private companion object {
        const val BROKER_PORT = 1883
    }
}
