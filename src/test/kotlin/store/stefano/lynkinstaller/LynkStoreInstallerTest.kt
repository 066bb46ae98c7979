/*
 * Drives LynkStoreInstaller end to end against a CarStandIn on the gateway address and a signed-in
 * AuthManager, then checks the state the car recorded: packages per user, grants, app ops, pushed
 * files and started activities. The log lambda collects the installer's messages so a test can
 * look for the download line. Installer methods return null on success and an error string
 * otherwise, which the assertNull calls rely on.
 */
package store.stefano.lynkinstaller

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.json.JSONObject
import store.stefano.lynkinstaller.StandIns.GATEWAY
import store.stefano.lynkinstaller.StandIns.VIN
import store.stefano.lynkinstaller.adb.LynkStoreInstaller
import store.stefano.lynkinstaller.adb.StoreApkProvider
import store.stefano.lynkinstaller.auth.AuthResult
import store.stefano.lynkinstaller.auth.AuthSessionTransfer

class LynkStoreInstallerTest {

    private val pkg = "store.stefano.appstore"
    private val log = mutableListOf<String>()
    private val installer = LynkStoreInstaller { log += it }

    @Test
    fun `install reads and binds the VIN, installs, grants and hands the login over`() {
        StandIns.car(passenger = true).use { car ->
            car.props["persist.vehicle.vin"] = VIN
            val port = car.port.toString()
            val auth = StandIns.signedIn()
            // The calls run in the order of the install flow: prepare, connect, read the VIN, bind
            // it, install.
            assertNull(installer.prepareAdb())
            assertNull(installer.connect(GATEWAY, port))

            val vin = installer.readVehicleVin(GATEWAY, port, true)
            assertEquals(VIN, vin)
            assertTrue(auth.bindVin(vin!!) is AuthResult.Success)
            assertNull(installer.installStore(GATEWAY, port, auth.sessionForTransfer(), auth.credentialsForTransfer()))

            // With passenger true the car has users 10 and 11; the store must land only for the
            // current user 10.
            assertTrue(car.installed(10, pkg))
            assertFalse(car.installed(11, pkg))
            StoreApkProvider.STORE_RUNTIME_PERMISSIONS.forEach { assertTrue("10 $pkg $it" in car.grants, it) }
            StoreApkProvider.STORE_APP_OPS.forEach { assertTrue("10 $pkg $it allow" in car.appOps, it) }
            // The file pushed for user 10 holds the signed-in credentials as JSON, and
            // LoginActivity is then started for that same user.
            val bootstrap = JSONObject(String(car.files.getValue(AuthSessionTransfer.remoteBootstrapPath(10))))
            assertEquals("driver1@lynk.test", bootstrap.getString("username"))
            assertEquals("secret1", bootstrap.getString("password"))
            assertEquals(listOf("10 $pkg/.LoginActivity"), car.started)
            // Version 2.1 and code 42 are the release CloudStandIn was given in StandIns.
            assertTrue(log.any { it.startsWith("Store download 100% — version 2.1 (42)") })
        }
    }

    @Test
    fun `uninstall removes the store for the current and the passenger user`() {
        StandIns.car(passenger = true).use { car ->
            car.packages[10] = mutableSetOf(pkg)
            car.packages[11] = mutableSetOf(pkg)
            assertNull(installer.uninstallStore(GATEWAY, car.port.toString()))
            assertFalse(car.installed(10, pkg) || car.installed(11, pkg))
        }
    }

    @Test
    fun `the VIN is read from getprop, settings, the car service or the getprop dump`() {
        StandIns.car().use { car ->
            val port = car.port.toString()
            // With no VIN in any source the result is null; each source below is set and then
            // cleared before the next.
            assertNull(installer.readVehicleVin(GATEWAY, port))
            car.settings["secure/vehicle_vin"] = VIN
            assertEquals(VIN, installer.readVehicleVin(GATEWAY, port))
            car.settings.clear()
            car.carServiceVin = VIN
            assertEquals(VIN, installer.readVehicleVin(GATEWAY, port))
            car.carServiceVin = null
            car.props["vendor.lynk.info.vin"] = VIN
            assertEquals(VIN, installer.readVehicleVin(GATEWAY, port))
            // With both properties set, the ro.boot.vin value wins over vendor.lynk.info.vin.
            car.props["ro.boot.vin"] = "LB1WA5884A8008781"
            assertEquals("LB1WA5884A8008781", installer.readVehicleVin(GATEWAY, port))
        }
    }

    @Test
    fun `connect reports a car that does not answer`() {
        // Port 1 has no ADB listener, so connect returns its error string.
        assertEquals("ADB not connected to $GATEWAY", installer.connect(GATEWAY, "1"))
    }

    @Test
    fun `pair succeeds with the car's code and fails with a wrong code or port`() {
        StandIns.car(pairCode = "123456").use { car ->
            val pairPort = car.pairPort.toString()
            assertNull(installer.pair(GATEWAY, pairPort, "123456"))
            assertEquals("Pairing failed (code 1)", installer.pair(GATEWAY, pairPort, "654321"))
            // A non-numeric port fails with the same code-1 message as a wrong code.
            assertEquals("Pairing failed (code 1)", installer.pair(GATEWAY, "port", "123456"))
        }
    }
}
