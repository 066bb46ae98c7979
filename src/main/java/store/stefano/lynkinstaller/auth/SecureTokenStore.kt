/*
 * Stores the session fields in a Java properties file. Each getter reads the whole file, and each
 * setter rewrites it, under the instance lock. Setting a field to null removes its key, and clear
 * deletes the file so every field reads null. hasValidSession accepts any stored refresh token;
 * without one, it reads the exp claim from the access token's middle part.
 */
package store.stefano.lynkinstaller.auth

import java.io.File
import java.util.Base64
import java.util.Properties
import org.json.JSONObject

/**
 * The session, kept in a file under the user's home folder that only the user can read. Every
 * read goes to the file, so all instances see the same session.
 */
class SecureTokenStore {

    private val file = File(System.getProperty("user.home"), ".lynkinstaller/session.properties")

    var accessToken: String?
        get() = read("access_token")
        set(value) = write("access_token", value)

    var refreshToken: String?
        get() = read("refresh_token")
        set(value) = write("refresh_token", value)

    var userId: String?
        get() = read("user_id")
        set(value) = write("user_id", value)

    var boundVin: String?
        get() = read("bound_vin")
        set(value) = write("bound_vin", value)

    /** An access token that has not expired, or one that a stored refresh token can renew. */
    fun hasValidSession(): Boolean {
        val token = accessToken?.takeIf { it.isNotBlank() } ?: return false
        // Without a refresh token, the session is valid only while the current time in seconds is
        // below exp; a payload with no exp, or one that fails to decode, gives 0 and so counts as
        // expired.
        return !refreshToken.isNullOrBlank() || expiry(token) > System.currentTimeMillis() / 1000
    }

    @Synchronized
    fun clear() {
        file.delete()
    }

    private fun expiry(token: String): Long = try {
        val payload = Base64.getUrlDecoder().decode(token.split(".")[1])
        JSONObject(String(payload, Charsets.UTF_8)).optLong("exp", 0L)
    } catch (_: Exception) {
        0L
    }

    private fun load(): Properties = Properties().apply {
        if (file.exists()) file.reader().use { load(it) }
    }

    @Synchronized
    private fun read(key: String): String? = load().getProperty(key)

    @Synchronized
    private fun write(key: String, value: String?) {
        val props = load()
        if (value == null) props.remove(key) else props.setProperty(key, value)
        // Permissions are set only when the file is first created; an existing file keeps the
        // permissions it has.
        if (!file.exists()) {
            file.parentFile.mkdirs()
            file.createNewFile()
            // Owner only, before anything is written.
            file.setReadable(false, false)
            file.setWritable(false, false)
            file.setReadable(true, true)
            file.setWritable(true, true)
        }
        // The whole property set is written back, so every setter call replaces the entire file.
        file.writer().use { props.store(it, null) }
    }
}
