/*
 * Calls two GET functions of the store API over OkHttp, both built by request, which attaches the
 * stored access token and the anon key, so a call fails before any network traffic when no token
 * is stored. Every response goes through checkSession first, turning 401 and 403 into
 * SessionExpiredException. fetchStoreUpdateInfo then reads the version fields from JSON, and
 * downloadStoreApk streams the body into a file while reporting whole percentages. Both methods
 * block the calling thread.
 */
package store.stefano.lynkinstaller.store

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import store.stefano.lynkinstaller.auth.SecureTokenStore
import store.stefano.lynkinstaller.auth.SessionExpiredException
import store.stefano.lynkinstaller.auth.SupabaseConfig

/** The latest store release that the store API offers. */
data class StoreUpdateInfo(val versionName: String, val versionCode: Int)

/** The store API on the cloud project, called with the stored session's access token. */
class StoreApiClient {

    /**
     * accessToken is read on every request call rather than kept in this client.
     */
    private val tokenStore = SecureTokenStore()

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Null when the API has no release to offer or answers with an error other than 401/403. */
    fun fetchStoreUpdateInfo(): StoreUpdateInfo? =
        client.newCall(request("store-update")).execute().use { response ->
            checkSession(response)
            // Any other non-2xx answer, such as 404 or 500, yields null rather than an exception.
            if (!response.isSuccessful) return null
            // An empty body makes JSONObject throw a JSONException.
            val root = JSONObject(response.body?.string().orEmpty())
            // optString and optInt give an empty name and 0 for a missing field, so a partial
            // answer still yields a StoreUpdateInfo.
            StoreUpdateInfo(root.optString("versionName"), root.optInt("versionCode"))
        }

    /** Writes the APK to [target], reporting the percent of the body's length received. */
    fun downloadStoreApk(target: File, onProgress: (Int) -> Unit) {
        client.newCall(request("store-apk")).execute().use { response ->
            checkSession(response)
            if (!response.isSuccessful) throw IOException("Store API answered ${response.code}")
            val body = response.body ?: throw IOException("Store API sent no APK")
            val total = body.contentLength()
            var received = 0L
            var lastPercent = -1
            target.outputStream().use { out ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        received += read
                        // Example: total 2,000,000 and received 1,000,000 gives 50; integer
                        // division reaches 100 only on the last byte, and an unknown length (-1)
                        // or 0 keeps the percent at 0 throughout.
                        val percent = if (total > 0) (received * 100 / total).toInt() else 0
                        // onProgress fires only when the whole percent changes, so a 64 KiB read
                        // that stays within one percent reports nothing.
                        if (percent != lastPercent) {
                            lastPercent = percent
                            onProgress(percent)
                        }
                    }
                }
            }
        }
    }

    private fun request(function: String): Request {
        // A missing or blank token throws here, before any call is made.
        val token = tokenStore.accessToken?.takeIf { it.isNotBlank() }
            ?: throw SessionExpiredException("Session expired. Please sign in again.")
        return Request.Builder()
            .url("${SupabaseConfig.url}/functions/v1/$function")
            .addHeader("Authorization", "Bearer $token")
            .addHeader("apikey", SupabaseConfig.anonKey)
            .get()
            .build()
    }

    private fun checkSession(response: Response) {
        if (response.code == 401 || response.code == 403) {
            throw SessionExpiredException("Session expired. Please sign in again.")
        }
    }
}
