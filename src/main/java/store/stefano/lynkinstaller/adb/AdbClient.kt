/*
 * Keeps at most one dadb connection for the installer. prepare loads or creates the key pair on
 * disk, and connect replaces any earlier connection and tests the new one with a shell call. The
 * shell, install and push helpers then run against the current device through withDevice. Every
 * operation reports through AdbResult instead of throwing, with exit code 0 on success and 1 for
 * local failures. The connection fields are volatile, so calls from different threads see the
 * latest device.
 */
package store.stefano.lynkinstaller.adb

import dadb.AdbKeyPair
import dadb.Dadb
import java.io.File
import okio.Buffer
import stubs.AdbPairing

/**
 * For shell calls, success is exitCode equal to 0; results made inside this class use exit code 0
 * or 1.
 */
data class AdbResult(val success: Boolean, val output: String, val exitCode: Int)

/**
 * ADB over TCP through the dadb library. The program keeps its own key pair in its own folder, so
 * the adb tool's key under ~/.android is left alone.
 */
class AdbClient {

    /**
     * Ready carries the private key path. Any failure to create or read the key pair is reported
     * as MissingBinary with the JVM's os.arch value.
     */
    sealed class PrepareResult {
        data class Ready(val path: String) : PrepareResult()
        data class MissingBinary(val abi: String) : PrepareResult()
    }

    private val keyFile = File(System.getProperty("user.home"), ".lynkinstaller/adbkey")
    private val publicKeyFile = File(keyFile.path + ".pub")

    /**
     * The volatile fields below are set by prepare, connect and disconnect and read by every
     * operation.
     */
    @Volatile
    private var keyPair: AdbKeyPair? = null

    @Volatile
    private var dadb: Dadb? = null

    @Volatile
    private var target: String? = null

    fun prepare(): PrepareResult = try {
        if (!keyFile.exists()) AdbKeyPair.generate(keyFile, publicKeyFile)
        keyPair = AdbKeyPair.read(keyFile, publicKeyFile)
        PrepareResult.Ready(keyFile.absolutePath)
    } catch (e: Exception) {
        PrepareResult.MissingBinary(System.getProperty("os.arch"))
    }

    /** Wireless-debugging pairing with the code shown on the car. */
    fun pair(host: String, port: Int, code: String): AdbResult = AdbPairing.pair(host, port, code)

    fun connect(host: String, port: Int): AdbResult {
        // disconnect runs first, so a failed connect leaves the client with no device rather than
        // the previous one.
        disconnect()
        // The key pair is loaded lazily if prepare has not run; if loading fails again, keyPair
        // stays null and goes to Dadb.create as it is.
        if (keyPair == null) prepare()
        val candidate = Dadb.create(host, port, keyPair, CONNECT_TIMEOUT_MS, SOCKET_TIMEOUT_MS)
        return try {
            // dadb connects on its first call.
            candidate.shell("true")
            // The connection is stored only after the test command succeeds, so isConnected is
            // true only for a connection that has answered once.
            dadb = candidate
            target = "$host:$port"
            AdbResult(true, "connected to $host:$port", 0)
        } catch (e: Exception) {
            // The failed candidate is closed, and its error text is used as the output.
            candidate.close()
            AdbResult(false, "failed to connect to $host:$port: ${e.message ?: e.javaClass.simpleName}", 1)
        }
    }

    fun isConnected(): Boolean = dadb != null

    fun deviceLabel(): String = target ?: "none"

    /**
     * Each argument is quoted for sh by commandLine: plain words such as pm or /data/x pass
     * unchanged, a b becomes 'a b', and an empty argument becomes ''.
     */
    fun shell(vararg args: String): AdbResult = shell(arrayOf(*args))

    /** Output is stdout and stderr together, trimmed. */
    @JvmName("shellArray")
    fun shell(args: Array<String>): AdbResult = withDevice { device ->
        val response = device.shell(commandLine(args))
        AdbResult(response.exitCode == 0, response.allOutput.trim(), response.exitCode)
    }

    /** Output is stdout alone, as the device sent it. */
    fun shellRaw(vararg args: String): AdbResult = withDevice { device ->
        val response = device.shell(commandLine(args))
        AdbResult(response.exitCode == 0, response.output, response.exitCode)
    }

    fun install(apk: File, options: Array<String>): AdbResult = withDevice { device ->
        device.install(apk, *options)
        // A returned call counts as success; any exception from dadb becomes a failed result in
        // withDevice.
        AdbResult(true, "Success", 0)
    }

    fun pushTextFile(remotePath: String, text: String): AdbResult = withDevice { device ->
        val bytes = text.toByteArray(Charsets.UTF_8)
        // The text is pushed from an in-memory okio Buffer, with the current time as its
        // modification time.
        device.push(Buffer().write(bytes), remotePath, FILE_MODE, System.currentTimeMillis())
        AdbResult(true, "1 file pushed, ${bytes.size} bytes", 0)
    }

    private fun withDevice(block: (Dadb) -> AdbResult): AdbResult {
        // With no connection, the result has the same wording as the adb tool's no-device error.
        val device = dadb ?: return AdbResult(false, "error: no devices/emulators found", 1)
        return try {
            block(device)
        } catch (e: Exception) {
            AdbResult(false, e.message ?: e.javaClass.simpleName, 1)
        }
    }

    private fun disconnect() {
        dadb?.close()
        dadb = null
        target = null
    }

    /** The words as one line for the device's sh, each quoted where it needs it. */
    private fun commandLine(args: Array<out String>): String = args.joinToString(" ") { arg ->
        if (arg.isNotEmpty() && arg.all { it.isLetterOrDigit() || it in "_-./:=@%+," }) arg
        else "'" + arg.replace("'", "'\\''") + "'"
    }

    private companion object {
        /**
         * Connecting waits at most 5 s, while a socket read may block for up to 120 s before dadb
         * fails the call.
         */
        const val CONNECT_TIMEOUT_MS = 5_000
        const val SOCKET_TIMEOUT_MS = 120_000
        /** A regular file, rw-rw-r--. */
        val FILE_MODE = "100664".toInt(8)
    }
}
