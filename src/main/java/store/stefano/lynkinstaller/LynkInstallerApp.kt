/*
 * Builds the installer window and keeps all of its state in remembered Compose values: host, port,
 * status line, log text, busy flag, sign-in flags and dialog flags. Each button handler first
 * checks the session through requireAuth. It then launches a coroutine on the composition scope,
 * moves blocking work (discovery, ADB calls, sign-in, VIN binding) to Dispatchers.IO, and writes
 * the results back into state. Signing in flips authenticated, which restarts the LaunchedEffect
 * preflight; the preflight prepares ADB and then either resumes a pending install or searches the
 * network. The install coroutine and the VIN dialog meet through vinContinuation, which the
 * dialog's buttons clear and then invoke.
 */
package store.stefano.lynkinstaller

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import store.stefano.lynkinstaller.adb.LynkStoreInstaller
import store.stefano.lynkinstaller.adb.VehicleVinReader
import store.stefano.lynkinstaller.auth.AuthManager
import store.stefano.lynkinstaller.auth.AuthResult
import store.stefano.lynkinstaller.network.CarNetworkDiscovery
import store.stefano.lynkinstaller.network.CarNetworkDiscovery.DiscoveryResult.Method.GATEWAY
import store.stefano.lynkinstaller.network.CarNetworkDiscovery.DiscoveryResult.Method.NETWORK_NEIGHBORS
import store.stefano.lynkinstaller.network.CarNetworkDiscovery.DiscoveryResult.Method.SUBNET_SCAN
import store.stefano.lynkinstaller.screens.ConfirmUninstallDialog
import store.stefano.lynkinstaller.screens.InstallScreen
import store.stefano.lynkinstaller.screens.LoginDialog
import store.stefano.lynkinstaller.screens.VinDialog

object LynkInstallerApp {
    /**
     * The whole UI is this one composable lambda, which main passes to application, so every
     * remembered value below lives as long as the application composition.
     */
    internal val content: @Composable ApplicationScope.() -> Unit = {
        val windowState = rememberWindowState(width = 920.dp, height = 780.dp)
        val windowIcon = remember { loadWindowIcon() }
        val scope = rememberCoroutineScope()
        val auth = remember { AuthManager() }
        val discovery = remember { CarNetworkDiscovery() }

        val host = remember { mutableStateOf("") }
        val port = remember { mutableStateOf("5555") }
        val status = remember { mutableStateOf("Ready") }
        val logText = remember { mutableStateOf("") }
        val busy = remember { mutableStateOf(false) }

        val authenticated = remember { mutableStateOf(auth.isAuthenticated()) }
        val showLogin = remember { mutableStateOf(!auth.isAuthenticated()) }
        val loginBusy = remember { mutableStateOf(false) }
        val loginError = remember { mutableStateOf<String?>(null) }
        // After a successful in-dialog login we return to the pending install.
        val pendingInstallAfterLogin = remember { mutableStateOf(false) }

        // VIN dialog state. When runInstall needs the VIN and reading it from the vehicle fails,
        // it raises this dialog and suspends the coroutine until the user confirms or cancels.
        val showVinDialog = remember { mutableStateOf(false) }
        val vinError = remember { mutableStateOf<String?>(null) }
        val vinContinuation = remember { mutableStateOf<((String?) -> Unit)?>(null) }

        // Carries a pending uninstall confirmation dialog.
        val showUninstallConfirm = remember { mutableStateOf(false) }

        val installer = remember {
            // The installer may report log lines from IO threads. Each line is posted to the Swing
            // dispatcher before Compose state is touched.
            LynkStoreInstaller { line ->
                scope.launch(Dispatchers.Swing) {
                    // The blank check keeps the log from starting with an empty line.
                    logText.value = if (logText.value.isBlank()) line else logText.value + "\n" + line
                }
            }
        }

        fun appendLog(line: String) {
            // appendLog is also passed as the callback to IO-thread work, so it posts to Swing in
            // the same way.
            scope.launch(Dispatchers.Swing) {
                logText.value = if (logText.value.isBlank()) line else logText.value + "\n" + line
            }
        }

        fun setBusy(value: Boolean, newStatus: String) {
            // The handlers below always change busy and status together, so a status message is
            // never shown with a stale busy state.
            busy.value = value
            status.value = newStatus
        }

        fun requireAuth(): Boolean {
            // This asks AuthManager rather than the authenticated flag, so an expired session
            // still brings up the login dialog.
            if (auth.isAuthenticated()) return true
            // If authenticated was true, this change restarts the LaunchedEffect keyed on it;
            // loginError is cleared so an old failure message is not shown in the new dialog.
            authenticated.value = false
            loginError.value = null
            showLogin.value = true
            return false
        }

        fun runDiscover(auto: Boolean = false) {
            if (!requireAuth()) return
            // A blank or non-numeric port falls back to 5555, so "abc" scans port 5555. Connect
            // and install get the trimmed text, with blank replaced by "5555".
            val adbPort = port.value.trim().ifBlank { "5555" }.toIntOrNull() ?: 5555
            // The launch runs on the composition scope and starts on the UI thread; only the
            // discovery itself is moved to IO.
            scope.launch {
                setBusy(true, "Searching for vehicle on network…")
                val result = withContext(Dispatchers.IO) {
                    discovery.discover(adbPort) { line -> appendLog(line) }
                }
                if (result != null) {
                    // The found host goes into the host field, so the next connect, install or
                    // uninstall uses it.
                    host.value = result.host
                    // The when is exhaustive over Method, so a new discovery method will not
                    // compile until it gets a label here.
                    val method = when (result.method) {
                        GATEWAY -> "Gateway"
                        NETWORK_NEIGHBORS -> "Network devices"
                        SUBNET_SCAN -> "Network scan"
                    }
                    setBusy(false, "Vehicle found: ${result.host} ($method)")
                } else {
                    setBusy(false, "No vehicle with open ADB port found")
                    // Auto-discovery at startup writes only the status line, so a failed search
                    // does not fill the log.
                    if (!auto) {
                        appendLog("No vehicle with open ADB port found")
                    }
                }
            }
        }

        fun runConnect() {
            if (!requireAuth()) return
            val h = host.value.trim()
            val p = port.value.trim().ifBlank { "5555" }
            if (h.isEmpty()) {
                appendLog("Please enter vehicle IP or tap Find vehicle.")
                // With no host, discovery runs instead of the connect. The user must start the
                // action again once a host is found.
                runDiscover()
                return
            }
            scope.launch {
                setBusy(true, "Connecting…")
                val error = withContext(Dispatchers.IO) {
                    // connect returns null on success and an error message otherwise, and that
                    // message becomes the status line as it is.
                    installer.connect(h, p)
                }
                if (error != null) {
                    setBusy(false, error)
                } else {
                    setBusy(false, "Connected to $h:$p")
                }
            }
        }

        // Reads the VIN from the vehicle; if that yields nothing, asks the user via the VIN dialog.
        suspend fun resolveVin(h: String, p: String): String? {
            val readVin = withContext(Dispatchers.IO) {
                // A connection was made just before, so this read goes to the vehicle that the
                // install is aimed at.
                installer.readVehicleVin(h, p, true)
            }
            // A blank answer counts the same as no answer, so the dialog also appears when the car
            // returns empty text.
            if (!readVin.isNullOrBlank()) return readVin
            // If the vehicle returned no VIN, the coroutine parks here until the VIN dialog hands
            // a value to vinContinuation. Confirm passes a normalized VIN and cancel passes null,
            // so null from this function means the user declined.
            return suspendCancellableCoroutine<String?> { cont ->
                vinError.value = null
                // The isActive check keeps a confirm or cancel that arrives after the coroutine
                // was cancelled from trying to resume it.
                vinContinuation.value = { value ->
                    if (cont.isActive) cont.resume(value)
                }
                // The dialog is raised only after the callback is stored, so a confirm can never
                // find vinContinuation empty.
                showVinDialog.value = true
                // Cancellation hides the dialog and drops the stored callback, so nothing later
                // resumes a dead continuation.
                cont.invokeOnCancellation {
                    showVinDialog.value = false
                    vinContinuation.value = null
                }
            }
        }

        fun runInstall() {
            // After a login from the dialog, the sign-in preflight sees this flag and restarts the
            // install, so the user does not have to press Install again.
            if (!requireAuth()) {
                // requireAuth has already opened the login dialog, so this only records that the
                // install should follow the sign-in.
                pendingInstallAfterLogin.value = true
                return
            }
            val h = host.value.trim()
            val p = port.value.trim().ifBlank { "5555" }
            if (h.isEmpty()) {
                appendLog("Please enter vehicle IP or tap Find vehicle.")
                runDiscover()
                return
            }
            scope.launch {
                // The steps run in a fixed order: connect, then VIN, then binding, then install.
                // Each one stops the chain on failure, so the install never runs without a VIN
                // bound to the account.
                setBusy(true, "Connecting…")
                // Connect runs again even if the user connected earlier, since AdbClient drops any
                // old connection first.
                val connectErr = withContext(Dispatchers.IO) {
                    installer.connect(h, p)
                }
                if (connectErr != null) {
                    setBusy(false, connectErr)
                    return@launch
                }

                setBusy(true, "Reading vehicle VIN…")
                // resolveVin may suspend for as long as the VIN dialog is open; busy stays true in
                // the meantime, so no other action starts.
                val vin = resolveVin(h, p)
                // Null here can only come from the user cancelling the VIN dialog.
                if (vin == null) {
                    setBusy(false, "Installation cancelled — VIN is required.")
                    return@launch
                }

                setBusy(true, "Binding vehicle VIN…")
                val bindResult = withContext(Dispatchers.IO) {
                    auth.bindVin(vin) { line -> appendLog(line) }
                }
                // Only an Error stops the chain; any other AuthResult lets the install go ahead.
                if (bindResult is AuthResult.Error) {
                    setBusy(false, bindResult.message)
                    return@launch
                }

                setBusy(true, "Installing LynkStore…")
                val error = withContext(Dispatchers.IO) {
                    // The install receives the session and credentials of the AuthManager that has
                    // just bound the VIN.
                    installer.installStore(h, p, auth.sessionForTransfer(), auth.credentialsForTransfer())
                }
                // Failures from installStore come back as a message and end up as the status, so
                // the log shows "Installation complete" only on success.
                if (error != null) {
                    setBusy(false, error)
                } else {
                    setBusy(false, "LynkStore installed")
                    appendLog("Installation complete")
                }
            }
        }

        fun runUninstall() {
            // This second check covers a session that expired while the confirmation dialog was
            // open.
            if (!requireAuth()) return
            val h = host.value.trim()
            val p = port.value.trim().ifBlank { "5555" }
            if (h.isEmpty()) {
                appendLog("Please enter vehicle IP or tap Find vehicle.")
                runDiscover()
                return
            }
            scope.launch {
                // Uninstall connects through installer.uninstallStore alone; unlike install it
                // needs no VIN and no binding.
                setBusy(true, "Uninstalling LynkStore…")
                val error = withContext(Dispatchers.IO) {
                    installer.uninstallStore(h, p)
                }
                if (error != null) {
                    setBusy(false, error)
                } else {
                    setBusy(false, "LynkStore uninstalled")
                    appendLog("Uninstall complete")
                }
            }
        }

        LaunchedEffect(authenticated.value) {
            // This effect runs at first composition and again whenever authenticated changes; when
            // signed out, it only keeps the login dialog up.
            if (!authenticated.value) {
                showLogin.value = true
                return@LaunchedEffect
            }
            // The pending install is taken once, here, so a later sign-in does not start it again.
            val resumeInstall = pendingInstallAfterLogin.value
            pendingInstallAfterLogin.value = false
            // Busy stays true during preflight so the actions are blocked until it finishes.
            setBusy(true, "Ready")
            // prepareAdb returns null when ready; any message ends the preflight with busy false,
            // and neither the pending install nor discovery is started.
            val error = withContext(Dispatchers.IO) { installer.prepareAdb() }
            if (error != null) {
                setBusy(false, error)
                return@LaunchedEffect
            }
            // An install pending from the login dialog runs in place of the startup search.
            if (resumeInstall) runInstall() else runDiscover(auto = true)
        }

        Window(
            onCloseRequest = ::exitApplication,
            state = windowState,
            title = "LynkStore Installer",
            icon = windowIcon
        ) {
            // InstallScreen receives values and callbacks only; every edit it reports is written
            // back into the state holders above, and the next recomposition shows it.
            InstallScreen(
                host = host.value,
                port = port.value,
                status = status.value,
                logText = logText.value,
                busy = busy.value,
                authenticated = authenticated.value,
                onHostChange = { host.value = it },
                onPortChange = { port.value = it },
                onDiscover = ::runDiscover,
                onConnect = ::runConnect,
                onInstall = ::runInstall,
                onUninstall = {
                    if (requireAuth()) {
                        // Uninstall always goes through the confirmation dialog. runUninstall
                        // checks auth again when it is confirmed.
                        showUninstallConfirm.value = true
                    }
                },
                onSignOut = {
                    auth.signOut()
                    authenticated.value = false
                    pendingInstallAfterLogin.value = false
                    host.value = ""
                    logText.value = ""
                    status.value = "Sign in to install LynkStore on the vehicle."
                    showLogin.value = true
                }
            )

            // The dialog is shown while either flag is set, so clearing authenticated alone is
            // enough to force a login.
            if (showLogin.value || !authenticated.value) {
                // The dialog stays in composition while a sign-in is running, so loginBusy can
                // disable its fields.
                LoginDialog(
                    busy = loginBusy.value,
                    error = loginError.value,
                    onLogin = { username, password ->
                        if (username.isNotBlank() && password.isNotBlank()) {
                            // The sign-in launch is separate from the action coroutines, so
                            // signing in does not wait for or cancel them.
                            scope.launch {
                                loginBusy.value = true
                                loginError.value = null
                                val result = withContext(Dispatchers.IO) {
                                    auth.signIn(username, password)
                                }
                                // loginBusy is reset before the result is inspected, so the dialog
                                // is usable again after both success and error.
                                loginBusy.value = false
                                // AuthResult is sealed, so this when covers every result signIn
                                // can return.
                                when (result) {
                                    is AuthResult.Success -> {
                                        // A pending install is started by the sign-in preflight
                                        // (LaunchedEffect above) once it has finished, not beside it.
                                        authenticated.value = true
                                        // Setting authenticated to true restarts the preflight
                                        // effect, and showLogin false then removes the dialog.
                                        showLogin.value = false
                                    }
                                    is AuthResult.Error -> {
                                        loginError.value = result.message
                                    }
                                }
                            }
                        } else {
                            // Blank credentials are rejected locally and never reach signIn.
                            loginError.value = "Please enter username and password."
                        }
                    }
                )
            }

            if (showVinDialog.value) {
                // Confirm and cancel both go through vinContinuation, so the coroutine waiting in
                // resolveVin gets exactly the value chosen here.
                VinDialog(
                    error = vinError.value,
                    onConfirm = { raw ->
                        val normalized = VehicleVinReader.parseVin(raw)
                        if (normalized == null) {
                            // The dialog stays open and the continuation stays pending until the
                            // user enters a valid VIN or cancels.
                            vinError.value =
                                "Invalid vehicle VIN. Must be 17 letters/digits (no I, O or Q)."
                        } else {
                            // The dialog is hidden before the coroutine resumes, so the install
                            // steps that follow run with no VIN dialog on screen.
                            showVinDialog.value = false
                            // The callback is cleared before it is invoked, so a second click
                            // cannot resume the same continuation twice.
                            val cont = vinContinuation.value
                            vinContinuation.value = null
                            cont?.invoke(normalized)
                        }
                    },
                    onCancel = {
                        showVinDialog.value = false
                        val cont = vinContinuation.value
                        vinContinuation.value = null
                        cont?.invoke(null)
                    }
                )
            }

            if (showUninstallConfirm.value) {
                // Confirm hides the dialog before it calls runUninstall, which can still stop at
                // requireAuth or at the empty-host check.
                ConfirmUninstallDialog(
                    onConfirm = {
                        showUninstallConfirm.value = false
                        runUninstall()
                    },
                    onDismiss = { showUninstallConfirm.value = false }
                )
            }
        }
    }
}
