/*
 * Shared fixtures for the tests: two fixed values, a small zip written once when the object loads,
 * a lazily started CloudStandIn, and helpers for a signed-in AuthManager and a CarStandIn.
 * Starting cloud writes the supabase.* system properties, so code that reads them must touch cloud
 * first, as signedIn does.
 */
package store.stefano.lynkinstaller

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import store.stefano.lynkinstaller.auth.AuthManager
import store.stefano.lynkinstaller.auth.AuthResult
import stubs.CarStandIn
import stubs.CloudStandIn

/** The stand-ins the tests run against; the settings point the program's code at the cloud one. */
object StandIns {
    const val GATEWAY = "10.77.0.1"
    const val VIN = "L6T79C1E0PN123456"

    /** A stand-in APK: a zip whose manifest names the store's package. */
    val apk: File = File("target/test-store.apk").apply {
        ZipOutputStream(outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            // CarStandIn.install finds the package name in this entry with a regex.
            zip.write("<manifest package=\"store.stefano.appstore\"/>".toByteArray())
        }
    }

    val cloud: CloudStandIn by lazy {
        CloudStandIn(
            "test-key",
            mapOf("driver1@lynk.test" to "secret1", "driver2@lynk.test" to "secret2"),
            "2.1", 42, apk,
        ).also {
            System.setProperty("supabase.url", "http://127.0.0.1:${it.port}")
            System.setProperty("supabase.anon.key", "test-key")
            System.setProperty("supabase.email.domain", "lynk.test")
        }
    }

    fun signedIn(user: String = "driver1", password: String = "secret1"): AuthManager {
        cloud
        return AuthManager().also { check(it.signIn(user, password) is AuthResult.Success) }
    }

    fun car(host: String = GATEWAY, passenger: Boolean = false, pairCode: String? = null) =
        CarStandIn(host, port = 0, currentUser = 10, passenger = passenger, pairCode = pairCode)
}
