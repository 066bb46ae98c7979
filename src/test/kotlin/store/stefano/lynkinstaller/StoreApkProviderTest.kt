/*
 * Tests StoreApkProvider.prepare against the CloudStandIn: a signed-in run copies the served file
 * byte for byte and ends its progress at 100 with the version text, while an empty file or a
 * signed-out session yields PrepareResult.Error.
 */
package store.stefano.lynkinstaller

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import store.stefano.lynkinstaller.adb.StoreApkProvider
import store.stefano.lynkinstaller.adb.StoreApkProvider.PrepareResult

class StoreApkProviderTest {

    @Test
    fun `prepare downloads the store APK with progress and the remote version`() {
        StandIns.signedIn()
        val progress = mutableListOf<Pair<Int, String?>>()
        val result = assertIs<PrepareResult.Ready>(StoreApkProvider().prepare { pct, version -> progress += pct to version })
        assertContentEquals(StandIns.apk.readBytes(), result.file.readBytes())
        assertEquals(100 to "2.1 (42)", progress.last())
    }

    @Test
    fun `prepare fails without a session and on an empty APK`() {
        val auth = StandIns.signedIn()
        val apk = StandIns.apk.readBytes()
        // The shared file is emptied in place and restored in finally, because every other test
        // reads it through StandIns.
        StandIns.apk.writeBytes(ByteArray(0))
        try {
            assertEquals(PrepareResult.Error("Downloaded store APK is empty"), StoreApkProvider().prepare())
        } finally {
            StandIns.apk.writeBytes(apk)
        }
        auth.signOut()
        assertEquals(PrepareResult.Error("Session expired. Please sign in again."), StoreApkProvider().prepare())
    }
}
