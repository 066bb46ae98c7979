/*
 * Fetches the latest store release info, then downloads the store APK into a fixed file under the
 * system temp directory and reports the outcome as a PrepareResult, turning any Exception into an
 * Error result instead of throwing. The version label is built once, before the download starts,
 * and sent with every progress callback. The companion holds the package name, app ops and runtime
 * permissions to be granted to the store app.
 */
package store.stefano.lynkinstaller.adb

import java.io.File
import java.nio.file.Files

import store.stefano.lynkinstaller.auth.SessionExpiredException
import store.stefano.lynkinstaller.store.StoreApiClient

/**
 * Downloads the store APK via the store API into a temporary file.
 */
class StoreApkProvider {

    private val storeApiClient = StoreApiClient()

    /**
     * Built when the provider is constructed, so construction already creates the lynkinstaller
     * temp directory, and every prepare call writes to the same lynkstore.apk path.
     */
    private val target: File = Files.createDirectories(
        File(System.getProperty("java.io.tmpdir"), "lynkinstaller").toPath(),
    ).resolve("lynkstore.apk").toFile()

    sealed class PrepareResult {
        data class Ready(val file: File) : PrepareResult()
        data class Error(val message: String) : PrepareResult()
    }

    /** @param onProgress (download percent, remote store version label or null). */
    fun prepare(onProgress: (Int, String?) -> Unit = { _, _ -> }): PrepareResult {
        return try {
            val latest = storeApiClient.fetchStoreUpdateInfo()
            // For example, versionName "2.1" with versionCode 42 gives "2.1 (42)", a blank name
            // with code 0 gives "?", and missing update info gives null.
            val remoteVersionLabel = latest?.let { u ->
                val name = u.versionName.ifBlank { "?" }
                if (u.versionCode > 0) "$name (${u.versionCode})" else name
            }
            storeApiClient.downloadStoreApk(target) { pct ->
                onProgress(pct, remoteVersionLabel)
            }
            // A download that returns normally but leaves a zero-length file is still reported as
            // an Error, not as Ready.
            if (target.length() <= 0) PrepareResult.Error("Downloaded store APK is empty")
            else PrepareResult.Ready(target)
        } catch (e: SessionExpiredException) {
            PrepareResult.Error(e.message ?: "session expired")
        } catch (e: Exception) {
            PrepareResult.Error(e.message ?: "download failed")
        }
    }

    companion object {
        const val STORE_PACKAGE = "com.example.appstore"

        /** App ops granted to the store app. */
        val STORE_APP_OPS = listOf(
            "REQUEST_INSTALL_PACKAGES",
            "RUN_ANY_IN_BACKGROUND",
        )

        /** Runtime permissions granted to the store app. */
        val STORE_RUNTIME_PERMISSIONS = listOf(
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.car.permission.CAR_IDENTIFICATION",
            "com.ecarx.sdk.adaptapi.service.permission.READ",
        )
    }
}
