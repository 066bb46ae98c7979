/*
 * Stand-in for Android's wireless-debugging pairing (SPAKE2 over TLS), which no served package
 * does: it sends the pairing code to the pairing port of the car stand-in (CarStandIn), which
 * checks it. Not a pairing implementation; it lets AdbClient.pair run against the stand-in.
 */
package stubs

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import store.stefano.lynkinstaller.adb.AdbResult

object AdbPairing {
    fun pair(host: String, port: Int, code: String): AdbResult = try {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), 5_000)
            socket.soTimeout = 10_000
            socket.getOutputStream().write("$code\n".toByteArray())
            if (socket.getInputStream().bufferedReader().readLine() == "OK") {
                AdbResult(true, "Successfully paired to $host:$port", 0)
            } else {
                AdbResult(false, "Failed: Wrong password or connection was dropped.", 1)
            }
        }
    } catch (e: IOException) {
        AdbResult(false, "Failed: ${e.message}", 1)
    }
}
