/*
 * Drives LynkStore setup on a car over a Wi‑Fi ADB session: pairing, connecting, downloading and
 * installing the store APK, granting its permissions, handing over a login, reading the VIN and
 * uninstalling. Public methods return null on success or a user-facing error string, and each step
 * is echoed to onLog as an adb-style command line followed by its output. installStore and
 * uninstallStore call connect first, then read the foreground Android user with am
 * get-current-user, because the install, grant and uninstall commands are all scoped with --user.
 * Both also act on the next user number, logged as the passenger user, when the package is present
 * there.
 */
package store.stefano.lynkinstaller.adb

import store.stefano.lynkinstaller.auth.AuthCredentials
import store.stefano.lynkinstaller.auth.AuthSessionPayload
import store.stefano.lynkinstaller.auth.AuthSessionTransfer

/**
 * Installs LynkStore directly over Wi‑Fi ADB (Kadb SDK).
 */
class LynkStoreInstaller(private val onLog: (String) -> Unit) {

    /**
     * One client is shared by every method, so the parameterless readVehicleVin and all shell
     * calls run on whatever connection connect or installStore left open.
     */
    private val adb = AdbClient()
    private val apkProvider = StoreApkProvider()

    /**
     * Null means ready and logs the SDK path. MissingBinary becomes an error message naming the
     * reported ABI.
     */
    fun prepareAdb(): String? = when (val result = adb.prepare()) {
        is AdbClient.PrepareResult.Ready -> {
            log("$ adb (Kadb SDK: ${result.path})")
            null
        }
        is AdbClient.PrepareResult.MissingBinary ->
            "ADB SDK could not be initialized (${result.abi})"
    }

    /**
     * Returns null when pairing is accepted. A non-numeric pair port returns the code 1 error
     * without contacting the device.
     */
    fun pair(host: String, pairPort: String, pairCode: String): String? {
        val port = pairPort.toIntOrNull()
            ?: return "Pairing failed (code %d)".format(1)
        // The pairing code is masked so it never reaches the log.
        log("$ adb pair $host:$pairPort ******")
        val pair = adb.pair(host, port, pairCode)
        log(pair.output)
        // Counts as paired when either the success flag is set or the output mentions success in
        // any letter case.
        if (!pair.success && !pair.output.contains("success", ignoreCase = true)) {
            return "Pairing failed (code %d)".format(pair.exitCode)
        }
        return null
    }

    fun connect(host: String, port: String = "5555"): String? {
        // A non-numeric port falls back to 5555 for the socket.
        val adbPort = port.toIntOrNull() ?: 5555
        val target = deviceSerial(host, port)

        log("$ adb connect $target")
        val connect = adb.connect(host, adbPort)
        log(connect.output)
        if (isConnected(connect)) {
            logConnectionReady(target)
            return null
        }

        // Retry on the default ADB port
        log("$ adb connect $host")
        // The second attempt always uses 5555, whatever port was passed. If it also fails, the
        // error names only the host.
        val retry = adb.connect(host, 5555)
        log(retry.output)
        if (!isConnected(retry)) {
            return "ADB not connected to %s".format(host)
        }
        logConnectionReady(host)
        return null
    }

    /**
     * Download LynkStore and install it for the current Android user.
     */
    fun installStore(
        host: String,
        port: String = "5555",
        authSession: AuthSessionPayload? = null,
        credentials: AuthCredentials? = null,
    ): String? {
        // A connect error is returned unchanged, so nothing is downloaded when the device is
        // unreachable.
        connect(host, port)?.let { return it }
        val target = deviceSerial(host, port)

        log("Downloading LynkStore …")
        // The progress callback receives a percentage and an optional version, and the version is
        // shown only when it is non-blank.
        when (val prepared = apkProvider.prepare { percent, version ->
            val message = if (version.isNullOrBlank()) {
                "Store download %d%%".format(percent)
            } else {
                "Store download %d%% — version %s".format(percent, version)
            }
            log(message)
        }) {
            is StoreApkProvider.PrepareResult.Error ->
                return "Store download failed: %s".format(prepared.message)
            is StoreApkProvider.PrepareResult.Ready -> {
                val apk = prepared.file
                // Integer division floors the size to whole megabytes, so a 700 KB file logs as 0
                // MB.
                log("Store APK ready (%d MB)".format(apk.length() / 1024 / 1024))
                logConnectionReady(target)

                // The user id is required because the first install attempt, the grants and the
                // login handover are all scoped to it.
                val androidUser = getCurrentUser()
                    ?: return "Could not determine Android user"

                // -r replaces an existing install and -g grants the runtime permissions the
                // manifest requests.
                log("$ adb install --user $androidUser -r -g ${apk.absolutePath}")
                val install = adb.install(
                    apk,
                    arrayOf(
                        "--user",
                        androidUser.toString(),
                        "-r",
                        "-g",
                    ),
                )
                log(install.output)
                // The fallback runs only when the result has neither the success flag nor
                // "Success" in its output. It drops --user and reuses the same APK file.
                if (!install.success && !install.output.contains("Success", ignoreCase = true)) {
                    log("Fallback: install -r -g")
                    val fallback = adb.install(
                        apk,
                        arrayOf("-r", "-g"),
                    )
                    log(fallback.output)
                    if (!fallback.success && !fallback.output.contains("Success", ignoreCase = true)) {
                        // The exit code reported is the fallback's, not the first attempt's.
                        return "Installation failed (code %d)".format(fallback.exitCode)
                    }
                }

                // Permissions are granted before the VIN read and the launch, so the store already
                // holds them on its first start.
                grantStorePermissions(androidUser)
                // Read VIN once right after install
                readVehicleVin(logResult = true)
                // This only logs pm path output and never changes the result.
                verifyInstall()

                // Hand the login over so the store opens signed in; credentials take precedence over a session
                val json = credentials?.let { AuthSessionTransfer.credentialsToJson(it) }
                    ?: authSession?.let { AuthSessionTransfer.toJson(it) }
                // With neither credentials nor a session, json is null, the handover is skipped
                // and the install reports success.
                if (json != null && !transferAuthBootstrap(json, androidUser)) {
                    return "Login handover failed (store still installed) – sign in on the car screen."
                }

                return null
            }
        }
    }

    /**
     * Write [json] as the bootstrap file the store reads, then open its login screen.
     * Returns `true` on success.
     */
    private fun transferAuthBootstrap(json: String, androidUserId: Int): Boolean {
        // The steps run in order: remove the legacy file, create the directory, push the JSON, set
        // its mode, then start LoginActivity. Only mkdir, push and the launch can stop the
        // handover. The rm and chmod results are ignored.
        val filesDir = AuthSessionTransfer.remoteBootstrapDir(androidUserId)
        val remotePath = AuthSessionTransfer.remoteBootstrapPath(androidUserId)
        log("Handing the login over to LynkStore…")

        // Remove any bootstrap file left at the legacy location
        adb.shell(arrayOf("rm", "-f", AuthSessionTransfer.legacyBootstrapPath(androidUserId)))

        log("$ adb shell mkdir -p $filesDir")
        val mkdir = adb.shell(arrayOf("mkdir", "-p", filesDir))
        if (!mkdir.success) {
            log(mkdir.output.ifBlank { "(no output)" })
            log("Login handover failed (store still installed) – sign in on the car screen.")
            return false
        }

        log("$ adb push $remotePath")
        val push = adb.pushTextFile(remotePath, json)
        log(push.output.ifBlank { "(no output)" })
        if (!push.success) {
            log("Login handover failed (store still installed) – sign in on the car screen.")
            return false
        }
        // Mode 664 lets the owner and group read and write the file and others read it.
        adb.shell(arrayOf("chmod", "664", remotePath))

        // -W makes am wait until the activity start completes, so the launch result reflects the
        // start itself.
        log("$ adb shell am start -W --user $androidUserId -n store.stefano.appstore/.LoginActivity")
        val launch = adb.shell(
            arrayOf(
                "am", "start", "-W", "--user", androidUserId.toString(),
                "-n", "store.stefano.appstore/.LoginActivity",
            )
        )
        log(launch.output.ifBlank { "(no output)" })
        if (!launch.success) {
            log("Login handover failed (store still installed) – sign in on the car screen.")
            return false
        }

        log("Login handed over – tap \"Sign in\" on the car screen.")
        return true
    }

    /**
     * Returns null only when pm path no longer reports the package after uninstalling for the
     * current user and, when the package is present there, for the next user.
     */
    fun uninstallStore(host: String, port: String = "5555"): String? {
        connect(host, port)?.let { return it }
        logConnectionReady(deviceSerial(host, port))

        val androidUser = getCurrentUser()
            ?: return "Could not determine Android user"

        val packageName = "store.stefano.appstore"
        uninstallForUserIfInstalled(androidUser, packageName)
        // The passenger user is the current user id plus one, for example 10 gives 11.
        val passengerUser = androidUser + 1
        if (isPackageInstalledForUser(passengerUser, packageName)) {
            log("Also uninstalling for passenger user %d…".format(passengerUser))
            uninstallForUser(passengerUser, packageName)
        }

        verifyUninstall(packageName)
        // The outcome is decided only by this final check, not by the output of the uninstall
        // commands.
        return if (isPackageInstalled(packageName)) {
            "Uninstall failed (code %d)".format(1)
        } else {
            null
        }
    }

    /**
     * Reads the VIN, connecting via [connect] first if needed. Returns `null` when the connection fails.
     */
    fun readVehicleVin(host: String, port: String = "5555", logResult: Boolean = false): String? {
        if (!adb.isConnected()) {
            // A failed connection returns null, which the caller cannot tell apart from a VIN that
            // was not detected.
            connect(host, port)?.let { return null }
        }
        return readVehicleVin(logResult = logResult)
    }

    /**
     * Read VIN over the existing ADB Kadb SDK session.
     */
    fun readVehicleVin(logResult: Boolean = false): String? {
        // The reader gets onLog directly, so its own messages appear even when logResult is false.
        val vin = VehicleVinReader.readViaAdb(adb, onLog)
        if (vin != null) {
            if (logResult) log("VIN: %s".format(vin))
            return vin
        }
        if (logResult) log("VIN: not detected")
        return null
    }

    private fun getCurrentUser(): Int? {
        log("$ adb shell am get-current-user")
        val result = adb.shell(arrayOf("am", "get-current-user"))
        log(result.output)
        // First run of digits in the output
        val digits = StringBuilder()
        for (ch in result.output) {
            if (ch.isDigit()) {
                digits.append(ch)
            } else if (digits.isNotEmpty()) {
                break
            }
        }
        // For example, "10" parses to 10 and "Current user: 0" parses to 0. Output with no digits
        // leaves the builder empty and yields null.
        return digits.toString().toIntOrNull()
    }

    private fun grantStorePermissions(userId: Int) {
        val pkg = "store.stefano.appstore"
        // The logged count covers one user only, even when the passenger user is granted too.
        val total = StoreApkProvider.STORE_APP_OPS.size + StoreApkProvider.STORE_RUNTIME_PERMISSIONS.size
        log("Granting %d permissions for user %d…".format(total, userId))
        grantStorePermissionsForUser(userId, pkg)

        val passengerUser = userId + 1
        if (isPackageInstalledForUser(passengerUser, pkg)) {
            log("Also granting permissions for passenger user %d…".format(passengerUser))
            grantStorePermissionsForUser(passengerUser, pkg)
        }
    }

    private fun grantStorePermissionsForUser(userId: Int, pkg: String) {
        // App ops are set before the runtime permissions are granted.
        StoreApkProvider.STORE_APP_OPS.forEach { op -> grantAppOp(userId, pkg, op) }
        StoreApkProvider.STORE_RUNTIME_PERMISSIONS.forEach { perm -> grantPermission(userId, pkg, perm) }
    }

    private fun grantPermission(userId: Int, pkg: String, permission: String) {
        log("$ adb shell pm grant --user $userId $pkg $permission")
        val result = adb.shell(arrayOf("pm", "grant", "--user", userId.toString(), pkg, permission))
        val output = result.output.trim()
        // Exit codes are ignored. Output is logged only when it is non-empty and contains none of
        // the benign words.
        if (output.isNotBlank() && !isBenignGrantOutput(output)) {
            log("Permission %s: %s".format(permission, output))
        }
    }

    private fun grantAppOp(userId: Int, pkg: String, op: String) {
        log("$ adb shell cmd appops set --user $userId $pkg $op allow")
        val result = adb.shell(
            arrayOf(
                "cmd", "appops", "set", "--user", userId.toString(), pkg, op, "allow",
            )
        )
        val output = result.output.trim()
        // The same filter as for permissions applies, so an empty reply or one saying granted,
        // already or success stays silent.
        if (output.isNotBlank() && !isBenignGrantOutput(output)) {
            log("AppOp %s: %s".format(op, output))
        }
    }

    private fun isPackageInstalledForUser(userId: Int, packageName: String): Boolean {
        val result = adb.shell(arrayOf("pm", "path", "--user", userId.toString(), packageName))
        // Both a zero exit code and a "package:" line are required, so an empty reply counts as
        // not installed.
        return result.exitCode == 0 && result.output.contains("package:")
    }

    /**
     * Case-insensitive substring checks, so any output containing "granted", "already" or
     * "success" is treated as harmless.
     */
    private fun isBenignGrantOutput(output: String): Boolean {
        val lower = output.lowercase()
        return lower.contains("granted") ||
            lower.contains("already") ||
            lower.contains("success")
    }

    private fun verifyInstall() {
        log("$ adb shell pm path store.stefano.appstore")
        val path = adb.shell(arrayOf("pm", "path", "store.stefano.appstore"))
        log(path.output.ifBlank { "(no output)" })
    }

    private fun uninstallForUserIfInstalled(userId: Int, packageName: String) {
        if (!isPackageInstalledForUser(userId, packageName)) {
            log("Package not installed for user %d".format(userId))
            return
        }

        log("Uninstalling %s for user %d…".format(packageName, userId))
        uninstallForUser(userId, packageName)
    }

    private fun uninstallForUser(userId: Int, packageName: String) {
        log("$ adb shell pm uninstall --user $userId $packageName")
        // The uninstall output is only logged. The outcome is judged later by isPackageInstalled.
        val result = adb.shell(arrayOf("pm", "uninstall", "--user", userId.toString(), packageName))
        log(result.output.ifBlank { "(no output)" })
    }

    private fun verifyUninstall(packageName: String) {
        log("Verifying uninstall…")
        log("$ adb shell pm path $packageName")
        val verify = adb.shell(arrayOf("pm", "path", packageName))
        log(verify.output.ifBlank { "(no output)" })
    }

    private fun isPackageInstalled(packageName: String): Boolean {
        val result = adb.shell(arrayOf("pm", "path", packageName))
        // pm path is run without --user, unlike isPackageInstalledForUser.
        return result.exitCode == 0 && result.output.contains("package:")
    }

    private fun logConnectionReady(serial: String) {
        // The label is whatever the client reports. The note is only a warning and never fails the
        // caller.
        log("$ adb devices (connected: ${adb.deviceLabel()})")
        if (!adb.isConnected()) {
            log("Note: target %s not listed in adb devices.".format(serial))
        }
    }

    /**
     * Any one of three signals counts: the result flag, "connected" in the output in any letter
     * case, or the client's own connection state.
     */
    private fun isConnected(result: AdbResult): Boolean =
        result.success || result.output.contains("connected", ignoreCase = true) || adb.isConnected()

    /**
     * The raw port string is used, so the logged serial shows exactly what the caller passed.
     */
    private fun deviceSerial(host: String, port: String): String = "$host:$port"

    private fun log(line: String) = onLog(line)
}
