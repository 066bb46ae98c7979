/*
 * Signs in to Supabase with email and password, keeps the returned session in a SecureTokenStore,
 * and binds a vehicle VIN to the signed-in account. signIn and refreshSession write the access
 * token, refresh token and user id. ensureValidSession reuses the access token while its JWT exp
 * lies more than two minutes ahead and otherwise calls refreshSession. bindVin first gets a
 * session that way, calls the bind_vin RPC, then reads profiles.vin back and lets that read value
 * decide the outcome. Every request is a blocking OkHttp execute, and signOut clears both the
 * store and the in-memory credentials.
 */
package store.stefano.lynkinstaller.auth

import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import store.stefano.lynkinstaller.adb.VehicleVinReader

/** Supabase login + VIN bind. */
class AuthManager {

    /**
     * Shared session state for all methods here: signIn and refreshSession write tokens and user
     * id, bindVin adds userId and boundVin, signOut clears it.
     */
    private val tokenStore = SecureTokenStore()

    /**
     * One client serves every request; a call can block up to 30 s to connect and 60 s per read or
     * write.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Volatile so a value written by signIn on one thread is seen by credentialsForTransfer on
     * another; holds the normalized email, not the raw username.
     */
    @Volatile
    private var lastCredentials: AuthCredentials? = null

    /**
     * Delegates entirely to tokenStore and does not use isAccessTokenExpiredOrMissing, so its
     * answer can differ from ensureValidSession.
     */
    fun isAuthenticated(): Boolean =
        tokenStore.hasValidSession()

    /**
     * Only set by a successful signIn on this instance and cleared by signOut; it is never
     * restored from tokenStore.
     */
    fun credentialsForTransfer(): AuthCredentials? = lastCredentials

    fun signIn(username: String, password: String): AuthResult {
        // A blank anon key ends the call before any network request.
        if (SupabaseConfig.anonKey.isBlank()) {
            return AuthResult.Error("Cloud is not configured.")
        }
        val email = normalizeUsername(username)
        if (email.isBlank() || password.isBlank()) {
            return AuthResult.Error("Please enter username and password.")
        }

        val json = JSONObject()
            .put("email", email)
            .put("password", password)
            .toString()

        val request = Request.Builder()
            .url(SupabaseConfig.authTokenUrl)
            .addHeader("apikey", SupabaseConfig.anonKey)
            .addHeader("Content-Type", "application/json")
            .post(json.toRequestBody(JSON_MEDIA))
            .build()

        return try {
            // use closes the response; the body is read once as a string, empty when absent.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // parseErrorMessage checks error_description, msg, message and error in turn;
                    // with none, the text is e.g. "Login failed (400)".
                    val msg = parseErrorMessage(body) ?: "Login failed (${response.code})"
                    return AuthResult.Error(msg)
                }

                // A 2xx body that is not a JSON object throws here and ends up in the catch below
                // as a network error.
                val root = JSONObject(body)
                val accessToken = root.optString("access_token")
                val refreshToken = root.optString("refresh_token")
                // Null when there is no user object; an empty id is stored as-is, and
                // currentUserId treats blank as absent.
                val userId = root.optJSONObject("user")?.optString("id")

                if (accessToken.isBlank()) {
                    return AuthResult.Error("No access token received from Supabase.")
                }

                tokenStore.accessToken = accessToken
                // A blank refresh token is stored as null, so refreshSession later reports an
                // expired session without sending a request.
                tokenStore.refreshToken = refreshToken.ifBlank { null }
                tokenStore.userId = userId
                // Credentials are kept only after the tokens are stored, i.e. only for a login
                // that produced an access token.
                lastCredentials = AuthCredentials(
                    username = email,
                    password = password,
                )
                AuthResult.Success(accessToken)
            }
        } catch (e: Exception) {
            // Any exception, including IO errors and JSON parse failures of the success body,
            // becomes an Error with a "Network error:" prefix.
            AuthResult.Error("Network error: ${e.message ?: "unknown"}")
        }
    }

    /**
     * Binds the VIN to the Supabase account via the `bind_vin` RPC and only
     * reports success if `profiles.vin` really contains that VIN afterwards.
     *
     * Ablauf (alles nachvollziehbar ueber [onLog], default no-op):
     *  1. VIN lokal normalisieren/validieren
     *  2. gueltige Session sicherstellen (ensureValidSession)
     *  3. user_id bestimmen (gespeichert, sonst JWT `sub`)
     *  4. POST bind_vin mit `{"p_vin": "<VIN>"}`
     *  5. profiles.vin zur user_id lesen
     *  6. nur wenn profiles.vin == VIN: Erfolg + VIN lokal dauerhaft merken
     */
    fun bindVin(vin: String, onLog: (String) -> Unit = {}): AuthResult {
        // parseVin yields the cleaned VIN or null; null is rejected here before any session or
        // network work.
        val cleanVin = VehicleVinReader.parseVin(vin)
            ?: return AuthResult.Error(
                "Invalid vehicle VIN. Must be 17 letters/digits (no I, O or Q).",
            )

        // May trigger a token refresh; a failing session result is returned unchanged to the
        // caller.
        val accessToken = when (val session = ensureValidSession()) {
            is AuthResult.Success -> session.accessToken
            is AuthResult.Error -> {
                onLog("Supabase: session invalid – ${session.message}")
                return session
            }
        }

        // Needed to address the profile row read back after the RPC.
        val userId = currentUserId(accessToken)
            ?: return AuthResult.Error("Session expired. Please sign in again.")

        onLog("$ POST /rest/v1/rpc/bind_vin {p_vin: $cleanVin}")
        // Null means the RPC reported success; the result is kept but not trusted on its own.
        val rpcErrorMessage = postBindVin(accessToken, cleanVin)
        onLog(
            if (rpcErrorMessage == null) {
                "bind_vin: OK"
            } else {
                "bind_vin: $rpcErrorMessage"
            },
        )

        // The profile is read even when the RPC failed, so the error text can name the VIN the
        // account already holds.
        val actualVin = fetchProfileVin(accessToken, userId)
        onLog("profiles.vin = ${actualVin.describe()}")

        // A readable row decides alone: if profiles.vin already equals cleanVin, the bind succeeds
        // even when the RPC returned an error; only when the row cannot be read does the RPC
        // result decide.
        val bound = when (actualVin) {
            is ProfileVin.Value -> actualVin.matches(cleanVin)
            ProfileVin.Unreadable -> rpcErrorMessage == null
        }
        if (!bound) {
            val reason = explainBindError(rpcErrorMessage, actualVin, cleanVin)
            onLog("VIN binding failed: $reason")
            return AuthResult.Error("VIN bind failed: $reason")
        }

        // The VIN is persisted only after verification; sessionForTransfer hands it on.
        tokenStore.boundVin = cleanVin
        return AuthResult.Success(accessToken)
    }

    /** user_id aus Token-Store, sonst direkt aus dem JWT `sub`. */
    private fun currentUserId(accessToken: String): String? {
        val stored = tokenStore.userId?.trim().orEmpty()
        if (stored.isNotBlank()) {
            return stored
        }
        // Falls back to decoding the JWT payload and caches sub in tokenStore, so later calls skip
        // the decoding.
        val sub = jwtPayload(accessToken)?.optString("sub")?.trim().orEmpty()
        if (sub.isNotBlank()) {
            tokenStore.userId = sub
            return sub
        }
        return null
    }

    /** Ruft `rpc/bind_vin` auf. Liefert die Fehlermeldung oder null bei Erfolg. */
    private fun postBindVin(accessToken: String, cleanVin: String): String? {
        val json = JSONObject()
            .put("p_vin", cleanVin)
            .toString()

        val request = Request.Builder()
            .url(SupabaseConfig.bindVinUrl)
            .addHeader("Authorization", "Bearer $accessToken")
            .addHeader("apikey", SupabaseConfig.anonKey)
            .addHeader("Content-Type", "application/json")
            .addHeader("Accept", "application/json")
            .post(json.toRequestBody(JSON_MEDIA))
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // Non-2xx: message from parseRpcError, or the first 200 body characters,
                    // prefixed with the status, e.g. "HTTP 400: <message>".
                    val msg = parseRpcError(body) ?: body.take(200)
                    "HTTP ${response.code}: $msg"
                } else {
                    rpcBodyError(body)
                }
            }
        } catch (e: Exception) {
            // Exceptions return a message string, so bindVin treats them like a failed RPC.
            e.message ?: "network error"
        }
    }

    /**
     * Bewertet eine erfolgreiche (2xx) bind_vin-Antwort. Akzeptiert sowohl
     * leere/void-Antworten als auch JSON-Antworten mit
     * `ok`/`success`/`error`-Feldern.
     */
    private fun rpcBodyError(body: String): String? {
        val trimmed = body.trim()
        // Empty, null and true bodies, as returned by void or boolean functions, count as success.
        if (trimmed.isEmpty() || trimmed == "null" || trimmed == "true") {
            return null
        }
        if (trimmed == "false") {
            return "bind_vin returned false"
        }
        return try {
            val root = JSONObject(trimmed)
            // A flag counts as failed only when its key is present and false. Example:
            // {"ok":false} yields the whole body text, {"ok":false,"message":"x"} yields "x", and
            // an error field wins even with ok true.
            val failedFlag = (root.has("ok") && !root.optBoolean("ok", true)) ||
                (root.has("success") && !root.optBoolean("success", true))
            // The text "null" is excluded, so a JSON null error field is not taken as a message.
            val error = root.optString("error").takeIf { it.isNotBlank() && it != "null" }
            error ?: if (failedFlag) {
                root.optString("message").takeIf { it.isNotBlank() }
                    ?: trimmed.take(200)
            } else {
                null
            }
        } catch (e: Exception) {
            // Kein JSON und keine Fehlermeldung aus dem Body -> HTTP 2xx gilt.
            null
        }
    }

    /** Liest `profiles.vin` zur user_id. Fehler/fehlende Zeile -> [ProfileVin.Unreadable]. */
    private fun fetchProfileVin(accessToken: String, userId: String): ProfileVin {
        val request = Request.Builder()
            .url(SupabaseConfig.profileVinUrl(userId))
            .get()
            .addHeader("Authorization", "Bearer $accessToken")
            .addHeader("apikey", SupabaseConfig.anonKey)
            .addHeader("Accept", "application/json")
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // Any non-2xx status means nothing could be verified, not that the VIN is
                    // empty.
                    return ProfileVin.Unreadable
                }
                // A blank body is read as an empty array; a body that is not an array throws and
                // becomes Unreadable.
                val body = response.body?.string().orEmpty().ifBlank { "[]" }
                val rows = JSONArray(body)
                if (rows.length() == 0) {
                    ProfileVin.Unreadable
                } else {
                    // Only the first returned row is inspected.
                    val row = rows.getJSONObject(0)
                    // Trimmed and uppercased before comparison; a NULL or blank column gives
                    // Value(null), meaning the row exists without a VIN.
                    val value = row.takeUnless { it.isNull("vin") }
                        ?.optString("vin")
                        ?.trim()
                        ?.uppercase()
                        ?.takeIf { it.isNotBlank() }
                    ProfileVin.Value(value)
                }
            }
        } catch (e: Exception) {
            ProfileVin.Unreadable
        }
    }

    /**
     * Only reached when the bind was not confirmed; the specific substrings are tested before the
     * generic cases, so their order sets which message wins.
     */
    private fun explainBindError(
        rpcError: String?,
        actualVin: ProfileVin,
        cleanVin: String,
    ): String {
        // Null for an unreadable row or an empty column; shown as "?" in the first message.
        val stored = (actualVin as? ProfileVin.Value)?.vin
        return when {
            rpcError?.contains("already bound to a different value", ignoreCase = true) == true ->
                "This account is already bound to VIN ${stored ?: "?"}. " +
                    "$cleanVin can only be bound once the old VIN has been removed in the admin tool."

            rpcError?.contains("already registered to another account", ignoreCase = true) == true ->
                "VIN $cleanVin is already assigned to another account."

            rpcError?.contains("Invalid VIN format", ignoreCase = true) == true ->
                "Supabase rejects the VIN format: $cleanVin"

            rpcError?.contains("Not authenticated", ignoreCase = true) == true ->
                "Supabase session invalid – please sign in again."

            // Any other RPC error is passed on verbatim.
            rpcError != null -> rpcError
            // Reached with no RPC error only for Value(null), because an unreadable row plus RPC
            // success counts as bound.
            stored == null ->
                "bind_vin reported success, but profiles.vin is empty " +
                    "(is the profile row for this account missing?)."

            else -> "profiles.vin = $stored instead of $cleanVin"
        }
    }

    fun signOut() {
        // Also called from refreshSession on 401/403 or a 2xx reply without an access token.
        tokenStore.clear()
        lastCredentials = null
    }

    fun sessionForTransfer(): AuthSessionPayload? {
        // Returns null without an access token; expiry is not checked, and the other fields may be
        // null.
        val token = tokenStore.accessToken?.trim().orEmpty()
        if (token.isBlank()) {
            return null
        }
        return AuthSessionPayload(
            accessToken = token,
            refreshToken = tokenStore.refreshToken,
            userId = tokenStore.userId,
            vin = tokenStore.boundVin,
        )
    }

    /** Result of inspecting `profiles.vin` for the signed-in account. */
    private sealed class ProfileVin {
        /** Row holds this VIN (`null` for a NULL column / no VIN yet). */
        data class Value(val vin: String?) : ProfileVin()

        /** Row missing, request failed or response unreadable – nothing verified. */
        object Unreadable : ProfileVin()

        /**
         * Always false for Unreadable, whatever the expected value.
         */
        fun matches(expected: String?): Boolean = this is Value && vin == expected

        fun describe(): String = when (this) {
            is Value -> vin ?: "(empty)"
            Unreadable -> "(unreadable)"
        }
    }

    /** Returns a valid access token, refreshing via Supabase when needed. */
    fun ensureValidSession(): AuthResult {
        // Example with the default 120 s buffer: exp = now + 100 counts as expired and forces a
        // refresh, exp = now + 300 reuses the stored token.
        if (!isAccessTokenExpiredOrMissing()) {
            val token = tokenStore.accessToken?.takeIf { it.isNotBlank() }
            if (token != null) {
                return AuthResult.Success(token)
            }
        }
        return refreshSession()
    }

    fun refreshSession(): AuthResult {
        if (SupabaseConfig.anonKey.isBlank()) {
            return AuthResult.Error("Cloud is not configured.")
        }
        // Without a refresh token the caller gets an error and no request is sent.
        val refreshToken = tokenStore.refreshToken?.takeIf { it.isNotBlank() }
            ?: return AuthResult.Error("Session expired. Please sign in again.")

        val json = JSONObject()
            .put("refresh_token", refreshToken)
            .toString()

        val request = Request.Builder()
            .url(SupabaseConfig.refreshTokenUrl)
            .addHeader("apikey", SupabaseConfig.anonKey)
            .addHeader("Content-Type", "application/json")
            .post(json.toRequestBody(JSON_MEDIA))
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    val msg = parseErrorMessage(body) ?: "Session expired. Please sign in again."
                    // Only 401 and 403 wipe the session; other failures such as 500 keep the
                    // tokens so a later retry can still refresh.
                    if (response.code == 401 || response.code == 403) {
                        signOut()
                    }
                    return AuthResult.Error(msg)
                }

                val root = JSONObject(body)
                val accessToken = root.optString("access_token")
                val newRefresh = root.optString("refresh_token")
                if (accessToken.isBlank()) {
                    signOut()
                    return AuthResult.Error("Session expired. Please sign in again.")
                }

                tokenStore.accessToken = accessToken
                // The old refresh token is kept when the reply carries none.
                if (newRefresh.isNotBlank()) {
                    tokenStore.refreshToken = newRefresh
                }
                // The user id is replaced only by a non-blank value.
                root.optJSONObject("user")?.optString("id")?.let { id ->
                    if (id.isNotBlank()) {
                        tokenStore.userId = id
                    }
                }
                AuthResult.Success(accessToken)
            }
        } catch (e: Exception) {
            AuthResult.Error("Network error: ${e.message ?: "unknown"}")
        }
    }

    private fun isAccessTokenExpiredOrMissing(bufferSeconds: Long = 120): Boolean {
        val token = tokenStore.accessToken ?: return true
        // An undecodable token or a missing or non-positive exp is treated as expired, which
        // pushes callers into a refresh.
        val payload = jwtPayload(token) ?: return true
        val exp = payload.optLong("exp", 0L)
        if (exp <= 0L) {
            return true
        }
        val nowSeconds = System.currentTimeMillis() / 1000
        return exp <= nowSeconds + bufferSeconds
    }

    private fun jwtPayload(token: String): JSONObject? {
        return try {
            // Takes the second dot-separated segment (the payload); fewer than two segments yields
            // null.
            val parts = token.split(".")
            if (parts.size < 2) {
                return null
            }
            // Example: a 22-character segment has remainder 2, so two "=" are appended before
            // URL-safe decoding.
            val payload = padBase64(parts[1])
            val decoded = Base64.getUrlDecoder().decode(payload)
            JSONObject(String(decoded, Charsets.UTF_8))
        } catch (_: Exception) {
            null
        }
    }

    private fun padBase64(value: String): String {
        val remainder = value.length % 4
        if (remainder == 0) return value
        return value + "=".repeat(4 - remainder)
    }

    private fun normalizeUsername(username: String): String {
        val trimmed = username.trim()
        // Any input containing "@" is taken as a full email and passed through unchanged.
        if (trimmed.contains("@")) {
            return trimmed
        }
        return "$trimmed@${SupabaseConfig.authEmailDomain}"
    }

    private fun parseErrorMessage(body: String): String? {
        if (body.isBlank()) return null
        return try {
            val root = JSONObject(body)
            // Returns the first non-blank of error_description, msg, message and error; blank or
            // non-JSON bodies give null.
            root.optString("error_description").takeIf { it.isNotBlank() }
                ?: root.optString("msg").takeIf { it.isNotBlank() }
                ?: root.optString("message").takeIf { it.isNotBlank() }
                ?: root.optString("error").takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    private fun parseRpcError(body: String): String? {
        if (body.isBlank()) return null
        return try {
            val root = JSONObject(body)
            // Priority is message, error, hint; a non-JSON body is returned cut to 200 characters
            // instead of null.
            root.optString("message").takeIf { it.isNotBlank() }
                ?: root.optString("error").takeIf { it.isNotBlank() }
                ?: root.optString("hint").takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            body.take(200)
        }
    }

    companion object {
        /**
         * Shared media type for every JSON request body built here.
         */
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
