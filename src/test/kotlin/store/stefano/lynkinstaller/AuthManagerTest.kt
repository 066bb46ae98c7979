/*
 * Tests AuthManager against the CloudStandIn from StandIns: sign-in, a session that survives into
 * new AuthManager instances, the VIN binding rules and token refresh. cloud is one lazy object for
 * the whole run, so a VIN bound in one test stays bound in the next; the refresh test binds the
 * same VIN to driver1 again and expects success.
 */
package store.stefano.lynkinstaller

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import store.stefano.lynkinstaller.StandIns.VIN
import store.stefano.lynkinstaller.StandIns.cloud
import store.stefano.lynkinstaller.auth.AuthManager
import store.stefano.lynkinstaller.auth.AuthResult
import store.stefano.lynkinstaller.auth.SecureTokenStore

class AuthManagerTest {

    @Test
    fun `sign in stores the session for the next start and sign out clears it`() {
        // Touching cloud starts the lazy server and sets the supabase.* system properties before
        // any AuthManager call.
        cloud
        val auth = AuthManager()
        assertEquals(AuthResult.Error("Invalid login credentials"), auth.signIn("driver1", "wrong"))
        // "driver1" gets the configured domain: the cloud only knows driver1@lynk.test.
        assertTrue(auth.signIn("driver1", "secret1") is AuthResult.Success)
        assertEquals("driver1@lynk.test", auth.credentialsForTransfer()?.username)
        // A fresh AuthManager sees the session stored by the first, so the session is kept outside
        // the instance.
        assertTrue(AuthManager().isAuthenticated())

        auth.signOut()
        assertFalse(AuthManager().isAuthenticated())
    }

    @Test
    fun `bindVin binds the VIN and reads it back, and refuses a second VIN or another account's`() {
        val auth = StandIns.signedIn()
        // The lowercase VIN is accepted and stored in upper case, as the two reads below expect.
        assertTrue(auth.bindVin(VIN.lowercase()) is AuthResult.Success)
        assertEquals(VIN, cloud.accounts.first { it.email == "driver1@lynk.test" }.vin)
        assertEquals(VIN, auth.sessionForTransfer()?.vin)

        val other = "L6T79C1E0PN654321"
        assertEquals(
            AuthResult.Error(
                "VIN bind failed: This account is already bound to VIN $VIN. " +
                    "$other can only be bound once the old VIN has been removed in the admin tool.",
            ),
            auth.bindVin(other),
        )
        assertEquals(
            AuthResult.Error("VIN bind failed: VIN $VIN is already assigned to another account."),
            StandIns.signedIn("driver2@lynk.test", "secret2").bindVin(VIN),
        )
        // The last character is the letter O, which the VIN rule excludes.
        assertEquals(
            AuthResult.Error("Invalid vehicle VIN. Must be 17 letters/digits (no I, O or Q)."),
            auth.bindVin("L6T79C1E0PN12345O"),
        )
    }

    @Test
    fun `an access token about to expire is refreshed first, and a refused refresh clears the session`() {
        // With a 60-second lifetime the token counts as about to expire, so bindVin refreshes
        // first and the stored refresh token changes.
        cloud.tokenLifetimeSeconds = 60
        try {
            val auth = StandIns.signedIn()
            val store = SecureTokenStore()
            val refreshToken = store.refreshToken
            assertTrue(auth.bindVin(VIN) is AuthResult.Success)
            assertNotEquals(refreshToken, store.refreshToken)

            // A refresh token the cloud does not know makes the refresh fail, which must clear the
            // stored access token.
            store.refreshToken = "revoked"
            assertTrue(auth.ensureValidSession() is AuthResult.Error)
            assertNull(store.accessToken)
            assertFalse(auth.isAuthenticated())
        } finally {
            // Restored in finally because cloud is shared by every later test.
            cloud.tokenLifetimeSeconds = 3600
        }
    }
}
