/*
 * Stand-in for the car: an Android head unit with ADB over TCP. Not the car's software. It speaks
 * the ADB wire protocol as far as the dadb client needs (CNXN without AUTH; OPEN, OKAY, WRTE and
 * CLSE by stream id; shell v2; sync push; exec:cmd package install) and runs the shell commands
 * that the project sends against its own state: properties, settings, the car service's VIN, the
 * current user, packages, grants and app ops per user, pushed files, started activities. A second
 * port takes the pairing code of stubs/AdbPairing. It prints each command and each change.
 *
 * Run: CarStandIn --host 10.77.0.1 [--port 5555] [--user 0] [--passenger]
 *      [--vin VIN --vin-at getprop:KEY | settings:NAMESPACE/KEY | car_service]
 *      [--pair-port 37099 --pair-code 123456]
 */
package stubs

import java.io.DataInputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread

class CarStandIn(
    host: String,
    port: Int = 5555,
    val currentUser: Int = 0,
    passenger: Boolean = false,
    private val pairCode: String? = null,
    pairPort: Int = 0,
) : AutoCloseable {

    class Result(val exitCode: Int, val stdout: String, val stderr: String = "")

    /** getprop, settings ("namespace/key") and the info VIN of the car service. */
    val props = ConcurrentHashMap(mapOf("ro.product.model" to "Lynk head unit", "ro.build.version.sdk" to "30"))
    val settings = ConcurrentHashMap<String, String>()
    @Volatile var carServiceVin: String? = null

    val users = listOfNotNull(currentUser, if (passenger) currentUser + 1 else null)
    val packages = ConcurrentHashMap<Int, MutableSet<String>>()
    /** "user package permission" and "user package op mode". */
    val grants: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val appOps: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val files = ConcurrentHashMap<String, ByteArray>()
    val dirs: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val started: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private val server = ServerSocket(port, 50, InetAddress.getByName(host))
    private val pairServer = pairCode?.let { ServerSocket(pairPort, 50, InetAddress.getByName(host)) }
    val port: Int get() = server.localPort
    val pairPort: Int get() = pairServer?.localPort ?: 0

    init {
        thread(isDaemon = true, name = "car-adb") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                socket.tcpNoDelay = true
                thread(isDaemon = true) { runCatching { AdbConnection(socket).run() }; socket.close() }
            }
        }
        pairServer?.let { pairing ->
            thread(isDaemon = true, name = "car-pairing") {
                while (!pairing.isClosed) {
                    val socket = runCatching { pairing.accept() }.getOrNull() ?: break
                    socket.use {
                        val ok = runCatching { it.getInputStream().bufferedReader().readLine() == pairCode }.getOrDefault(false)
                        log("pairing from ${it.inetAddress.hostAddress}: ${if (ok) "paired" else "wrong code"}")
                        runCatching { it.getOutputStream().write((if (ok) "OK\n" else "FAIL\n").toByteArray()) }
                    }
                }
            }
        }
        log("ADB on $host:${this.port}, current user $currentUser, users $users")
    }

    override fun close() {
        server.close()
        pairServer?.close()
    }

    fun installed(user: Int, pkg: String): Boolean = packages[user]?.contains(pkg) == true

    private fun log(line: String) = println("car: $line")

    /** One ADB connection: messages in, a thread per opened stream. */
    private inner class AdbConnection(private val socket: Socket) {
        private val input = DataInputStream(socket.getInputStream().buffered())
        private val output = socket.getOutputStream()
        private val streams = ConcurrentHashMap<Int, PipedOutputStream>()
        private var nextId = 1

        fun run() {
            while (true) {
                // The header's checksum and magic words are read past but never checked in this
                // stub; adbd drops a message whose magic is not the command's complement.
                val header = ByteBuffer.wrap(ByteArray(24).also { input.readFully(it) }).order(ByteOrder.LITTLE_ENDIAN)
                val command = header.int
                val arg0 = header.int
                val arg1 = header.int
                val payload = ByteArray(header.int).also { input.readFully(it) }
                when (command) {
                    CNXN -> send(CNXN, VERSION, MAX_DATA, "device::ro.product.model=${props["ro.product.model"]};features=shell_v2,cmd".toByteArray())
                    OPEN -> open(arg0, String(payload).trimEnd('\u0000'))
                    WRTE -> {
                        runCatching { streams[arg1]?.apply { write(payload); flush() } }
                        send(OKAY, arg1, arg0)
                    }
                    CLSE -> streams.remove(arg1)?.close()
                }
            }
        }

        private fun open(remoteId: Int, destination: String) {
            val localId = nextId++
            val pipe = PipedInputStream(1 shl 16)
            streams[localId] = PipedOutputStream(pipe)
            send(OKAY, localId, remoteId)
            thread(isDaemon = true) {
                runCatching { serve(destination, DataInputStream(pipe)) { send(WRTE, localId, remoteId, it) } }
                if (streams.remove(localId) != null) send(CLSE, localId, remoteId)
            }
        }

        private fun send(command: Int, arg0: Int, arg1: Int, payload: ByteArray = ByteArray(0)) = synchronized(output) {
            val message = ByteBuffer.allocate(24 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command).putInt(arg0).putInt(arg1).putInt(payload.size)
                .putInt(payload.sumOf { it.toInt() and 0xff }).putInt(command.inv()).put(payload)
            output.write(message.array())
            output.flush()
        }
    }

    private fun serve(destination: String, input: DataInputStream, write: (ByteArray) -> Unit) {
        when {
            destination.startsWith("shell") -> {
                val result = execute(destination.substringAfter(':'))
                fun packet(id: Int, data: ByteArray) = write(
                    ByteBuffer.allocate(5 + data.size).order(ByteOrder.LITTLE_ENDIAN).put(id.toByte()).putInt(data.size).put(data).array(),
                )
                if (result.stdout.isNotEmpty()) packet(1, result.stdout.toByteArray())
                if (result.stderr.isNotEmpty()) packet(2, result.stderr.toByteArray())
                packet(3, byteArrayOf(result.exitCode.toByte()))
            }
            destination == "sync:" -> sync(input, write)
            destination.startsWith("exec:cmd package install") -> {
                val args = tokenize(destination.substringAfter("install"))
                val size = args[args.indexOf("-S") + 1].toInt()
                val apk = ByteArray(size).also { input.readFully(it) }
                write((install(apk, args) + "\n").toByteArray())
            }
            else -> log("unknown service $destination")
        }
    }

    /** The sync protocol as bytes: SEND path,mode; DATA chunks; DONE answered OKAY; QUIT. */
    private fun sync(input: DataInputStream, write: (ByteArray) -> Unit) {
        fun packet(): Pair<String, Int> = String(ByteArray(4).also { input.readFully(it) }) to Integer.reverseBytes(input.readInt())
        while (true) {
            val (id, length) = packet()
            // Any request other than SEND, such as STAT, RECV or LIST, ends the sync session here,
            // whereas adbd serves them.
            if (id != "SEND") return
            // The file mode after the comma is dropped, as is the timestamp sent with DONE; adbd
            // applies both.
            val path = String(ByteArray(length).also { input.readFully(it) }).substringBeforeLast(',')
            val content = java.io.ByteArrayOutputStream()
            while (true) {
                val (chunk, size) = packet()
                if (chunk == "DONE") break
                content.write(ByteArray(size).also { input.readFully(it) })
            }
            files[path] = content.toByteArray()
            log("file $path written (${content.size()} bytes)")
            write("OKAY".toByteArray() + ByteArray(4))
        }
    }

    /** Installs for the --user given, else the current user; the package name comes from the APK's manifest. */
    @Synchronized
    fun install(apk: ByteArray, args: List<String>): String {
        val user = userOf(args)
        val pkg = runCatching {
            ZipInputStream(apk.inputStream()).use { zip ->
                generateSequence { zip.nextEntry }.first { it.name == "AndroidManifest.xml" }
                // The name is taken by a text regex over the manifest entry and no signature is
                // checked; a real APK's manifest is binary XML and the package manager verifies
                // signatures.
                Regex("package=\"([^\"]+)\"").find(String(zip.readBytes()))!!.groupValues[1]
            }
        }.getOrNull() ?: return "Failure [INSTALL_PARSE_FAILED_NOT_APK]"
        if (user !in users) return "Failure [INSTALL_FAILED_INVALID_USER]"
        packages.getOrPut(user) { ConcurrentHashMap.newKeySet() } += pkg
        log("installed $pkg for user $user (${apk.size} bytes)")
        return "Success"
    }

    /** Runs one shell line: words, `|` pipes, `||` alternatives and `sh -c`. */
    @Synchronized
    fun execute(line: String): Result {
        log("$ $line")
        var result = Result(0, "")
        for (alternative in split(tokenize(line), "||")) {
            var stdin = ""
            for (stage in split(alternative, "|")) {
                // Only this exact word is dropped; other redirections, ;, && and & stay plain
                // words here, unlike in sh.
                result = run(stage.filter { it != "2>/dev/null" }, stdin)
                stdin = result.stdout
            }
            if (result.exitCode == 0) break
        }
        return result
    }

    private fun run(args: List<String>, stdin: String): Result {
        val words = positional(args)
        return when (words.getOrNull(0)) {
            "sh" -> execute(args[args.indexOf("-c") + 1])
            "true" -> Result(0, "")
            "getprop" -> Result(0, words.getOrNull(1)?.let { "${props[it].orEmpty()}\n" }
                ?: props.entries.sortedBy { it.key }.joinToString("") { "[${it.key}]: [${it.value}]\n" })
            "settings" -> Result(0, "${settings["${words[2]}/${words[3]}"] ?: "null"}\n")
            "grep" -> {
                val ignoreCase = args.any { it.startsWith("-") && 'i' in it }
                val pattern = if (ignoreCase) Regex(words[1], RegexOption.IGNORE_CASE) else Regex(words[1])
                val lines = stdin.lines().filter { it.isNotEmpty() && pattern.containsMatchIn(it) }
                Result(if (lines.isEmpty()) 1 else 0, lines.joinToString("") { "$it\n" })
            }
            "cmd", "dumpsys" -> when (words[1]) {
                "car_service" -> carService(words)
                "appops" -> forInstalled(args, words[3]) {
                    appOps += "${userOf(args)} ${words[3]} ${words[4]} ${words[5]}"
                    log("app op ${words[4]} ${words[5]} for ${words[3]}, user ${userOf(args)}")
                    Result(0, "")
                }
                else -> Result(255, "", "Can't find service: ${words[1]}\n")
            }
            "am" -> when (words[1]) {
                "get-current-user" -> Result(0, "$currentUser\n")
                "start" -> startActivity(args, words[2])
                else -> Result(255, "", "Unknown command: ${words[1]}\n")
            }
            "pm" -> pm(args, words)
            "rm" -> Result(0, "").also { if (files.remove(words.last()) != null) log("file ${words.last()} removed") }
            "mkdir" -> Result(0, "").also { if (dirs.add(words.last())) log("folder ${words.last()} made") }
            "chmod" -> if (files.containsKey(words[2])) Result(0, "")
            else Result(1, "", "chmod: ${words[2]}: No such file or directory\n")
            else -> Result(127, "", "/system/bin/sh: ${words.getOrNull(0)}: inaccessible or not found\n")
        }
    }

    private fun pm(args: List<String>, words: List<String>): Result {
        val user = userOf(args)
        val pkg = words[2]
        return when (words[1]) {
            "path" -> if (installed(user, pkg)) Result(0, "package:/data/app/$pkg/base.apk\n") else Result(1, "")
            "grant" -> forInstalled(args, pkg) {
                grants += "$user $pkg ${words[3]}"
                log("granted ${words[3]} to $pkg, user $user")
                Result(0, "")
            }
            "uninstall" -> if (packages[user]?.remove(pkg) == true) {
                grants.removeIf { it.startsWith("$user $pkg ") }
                appOps.removeIf { it.startsWith("$user $pkg ") }
                log("uninstalled $pkg for user $user")
                Result(0, "Success\n")
            } else {
                Result(1, "Failure [not installed for $user]\n")
            }
            else -> Result(255, "", "Unknown command: ${words[1]}\n")
        }
    }

    private fun carService(words: List<String>): Result {
        val vin = carServiceVin
        return if (words.getOrNull(3) == INFO_VIN_PROPERTY && vin != null) {
            Result(0, "CarPropertyValue{mPropertyId=0x11100100, mAreaId=0, mStatus=0, mValue=$vin}\n")
        } else {
            Result(0, "Property 0x${words.getOrNull(3)?.toIntOrNull()?.toString(16)} is not available\n")
        }
    }

    private fun startActivity(args: List<String>, component: String): Result {
        val user = userOf(args)
        if (!installed(user, component.substringBefore('/'))) {
            return Result(1, "Starting: Intent { cmp=$component }\n", "Error: Activity class {$component} does not exist.\n")
        }
        started += "$user $component"
        log("started $component for user $user")
        return Result(0, "Starting: Intent { cmp=$component }\nStatus: ok\nActivity: $component\nComplete\n")
    }

    private fun forInstalled(args: List<String>, pkg: String, block: () -> Result): Result =
        if (installed(userOf(args), pkg)) block()
        else Result(255, "", "Exception occurred while executing:\njava.lang.IllegalArgumentException: Unknown package: $pkg\n")

    private fun userOf(args: List<String>): Int =
        args.indexOf("--user").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: currentUser

    /** The words without options, `--user N` and `-S N`. */
    private fun positional(args: List<String>): List<String> = args.filterIndexed { i, word ->
        !word.startsWith("-") && args.getOrNull(i - 1) !in setOf("--user", "-S")
    }

    companion object {
        private const val CNXN = 0x4e584e43
        private const val OPEN = 0x4e45504f
        private const val OKAY = 0x59414b4f
        private const val CLSE = 0x45534c43
        private const val WRTE = 0x45545257
        private const val VERSION = 0x01000000
        private const val MAX_DATA = 256 * 1024
        private const val INFO_VIN_PROPERTY = "286261504"
        private const val OPERATOR = "\u0000"

        /** Shell words; quotes and backslashes as sh reads them. Unquoted | and || become operators. */
        fun tokenize(line: String): List<String> {
            val words = mutableListOf<String>()
            val word = StringBuilder()
            var inWord = false
            var quote: Char? = null
            var i = 0
            fun flush() {
                if (inWord) words += word.toString()
                word.clear()
                inWord = false
            }
            while (i < line.length) {
                val c = line[i]
                when {
                    // Inside quotes every character is taken literally, backslash included; sh
                    // still treats a backslash as an escape inside double quotes.
                    quote != null -> if (c == quote) quote = null else word.append(c)
                    c == '\'' || c == '"' -> { quote = c; inWord = true }
                    c == '\\' && i + 1 < line.length -> { word.append(line[++i]); inWord = true }
                    c == '|' -> {
                        flush()
                        if (line.getOrNull(i + 1) == '|') {
                            words += "$OPERATOR||"
                            i++
                        } else {
                            words += "$OPERATOR|"
                        }
                    }
                    c.isWhitespace() -> flush()
                    else -> { word.append(c); inWord = true }
                }
                i++
            }
            flush()
            return words
        }

        private fun split(words: List<String>, operator: String): List<List<String>> {
            val parts = mutableListOf(mutableListOf<String>())
            for (word in words) if (word == OPERATOR + operator) parts += mutableListOf<String>() else parts.last() += word
            return parts
        }

        @JvmStatic
        fun main(args: Array<String>) {
            fun option(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args[it + 1] }
            val car = CarStandIn(
                host = option("--host") ?: "127.0.0.1",
                port = option("--port")?.toInt() ?: 5555,
                currentUser = option("--user")?.toInt() ?: 0,
                passenger = "--passenger" in args,
                pairCode = option("--pair-code"),
                pairPort = option("--pair-port")?.toInt() ?: 0,
            )
            val vin = option("--vin")
            val at = option("--vin-at").orEmpty()
            when {
                vin == null -> {}
                at.startsWith("getprop:") -> car.props[at.substringAfter(':')] = vin
                at.startsWith("settings:") -> car.settings[at.substringAfter(':')] = vin
                at == "car_service" -> car.carServiceVin = vin
            }
            println("car: VIN ${vin ?: "none"} ${if (vin != null) "at $at" else ""}, pairing port ${car.pairPort}")
            Thread.currentThread().join()
        }
    }
}
