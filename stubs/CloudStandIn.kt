/*
 * Stand-in for the cloud: the hosted auth + REST service (password and refresh-token sign-in,
 * the bind_vin RPC, profiles.vin) and the store API (release info, APK download), as one small
 * HTTP server on 127.0.0.1. Not the cloud's software. Users, the API key, the store version and
 * the APK file are given when it starts; tokens are JWTs (HS256) that it signs and checks itself.
 *
 * Run: CloudStandIn --port 54321 --key KEY --user EMAIL:PASSWORD [--user …]
 *      --store-version 2.1 --store-code 42 --apk FILE [--jwt-secret SECRET]
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs an in-memory auth, profile and store service on the loopback address, and starts serving as
 * soon as it is constructed, until close. Each request first needs the exact apikey header, and an
 * optional Bearer token must carry a valid HMAC-SHA256 signature and an unexpired exp claim, or
 * the request gets 401 before any routing. session signs the access token and stores a refresh
 * token that the refresh grant removes, so each refresh token works only once. bindVin runs under
 * the instance lock, so checking that a VIN is unused and storing it cannot interleave with
 * another bind. Account ids are name-based UUIDs of the email, so they stay the same across
 * restarts. With a fixed secret, access tokens also stay valid across restarts, but refresh tokens
 * and bound VINs are lost.
 */
class CloudStandIn(
    private val apiKey: String,
    users: Map<String, String>,
    private val storeVersionName: String,
    private val storeVersionCode: Int,
    private val apk: File,
    port: Int = 0,
    /** The key that signs the tokens; a fixed one keeps sessions valid across restarts. */
    secret: ByteArray? = null,
) : AutoCloseable {

    class Account(val id: String, val email: String, val password: String) {
        @Volatile var vin: String? = null
    }

    /** Lifetime of the access tokens that it issues. */
    @Volatile var tokenLifetimeSeconds = 3600L

    val accounts = users.map { (email, password) -> Account(UUID.nameUUIDFromBytes(email.toByteArray()).toString(), email, password) }
    private val refreshTokens = ConcurrentHashMap<String, Account>()
    private val signingKey = secret ?: ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
        println("cloud: listening on 127.0.0.1:${this.port} for ${accounts.joinToString { it.email }}")
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val uri = exchange.requestURI
        println("cloud: ${exchange.requestMethod} ${uri.path}")
        if (exchange.requestHeaders.getFirst("apikey") != apiKey) {
            return exchange.reply(401, JSONObject().put("message", "Invalid API key"))
        }
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val caller = bearer?.let { verify(it) ?: return exchange.reply(401, JSONObject().put("message", "JWT expired or invalid")) }
        when (uri.path) {
            "/auth/v1/token" -> when (uri.query) {
                "grant_type=password" -> {
                    val request = JSONObject(body)
                    val account = accounts.firstOrNull {
                        it.email.equals(request.optString("email"), ignoreCase = true) && it.password == request.optString("password")
                    } ?: return exchange.reply(400, authError("Invalid login credentials"))
                    exchange.reply(200, session(account))
                }
                "grant_type=refresh_token" -> {
                    val account = refreshTokens.remove(JSONObject(body).optString("refresh_token"))
                        ?: return exchange.reply(401, authError("Invalid Refresh Token: Refresh Token Not Found"))
                    exchange.reply(200, session(account))
                }
                else -> exchange.reply(400, authError("Unsupported grant type"))
            }
            "/rest/v1/rpc/bind_vin" -> bindVin(exchange, caller, JSONObject(body).optString("p_vin").trim().uppercase())
            "/rest/v1/profiles" -> {
                // Row-level security: a caller sees only its own row.
                val id = uri.query.split("&").firstOrNull { it.startsWith("id=eq.") }?.removePrefix("id=eq.")
                val rows = JSONArray()
                if (caller != null && caller.id == id) rows.put(JSONObject().put("vin", caller.vin ?: JSONObject.NULL))
                exchange.reply(200, rows)
            }
            "/functions/v1/store-update" -> if (caller == null) exchange.reply(401, JSONObject().put("message", "Not authenticated"))
            else exchange.reply(200, JSONObject().put("versionName", storeVersionName).put("versionCode", storeVersionCode))
            "/functions/v1/store-apk" -> if (caller == null) exchange.reply(401, JSONObject().put("message", "Not authenticated"))
            else exchange.send(200, "application/vnd.android.package-archive", apk.readBytes())
            else -> exchange.reply(404, JSONObject().put("message", "Not found"))
        }
    }

    private fun bindVin(exchange: HttpExchange, caller: Account?, vin: String) = synchronized(this) {
        val error = when {
            caller == null -> "Not authenticated"
            !VIN_FORMAT.matches(vin) -> "Invalid VIN format"
            caller.vin != null && caller.vin != vin -> "Account VIN is already bound to a different value"
            accounts.any { it !== caller && it.vin == vin } -> "VIN is already registered to another account"
            else -> null
        }
        if (error != null) {
            exchange.reply(400, JSONObject().put("code", "P0001").put("message", error))
        } else {
            if (caller!!.vin == null) println("cloud: VIN $vin bound to ${caller.email}")
            caller.vin = vin
            exchange.send(204, "application/json", ByteArray(0))
        }
    }

    private fun session(account: Account): JSONObject {
        val refreshToken = UUID.randomUUID().toString()
        refreshTokens[refreshToken] = account
        val expiresAt = System.currentTimeMillis() / 1000 + tokenLifetimeSeconds
        val claims = JSONObject().put("sub", account.id).put("email", account.email).put("role", "authenticated").put("exp", expiresAt)
        val unsigned = base64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + base64(claims.toString().toByteArray())
        println("cloud: session for ${account.email}")
        return JSONObject()
            .put("access_token", "$unsigned.${base64(sign(unsigned))}")
            .put("token_type", "bearer")
            .put("expires_in", tokenLifetimeSeconds)
            .put("expires_at", expiresAt)
            .put("refresh_token", refreshToken)
            .put("user", JSONObject().put("id", account.id).put("email", account.email))
    }

    /** The account of a token that this server signed and that has not expired. */
    private fun verify(token: String): Account? {
        val parts = token.split(".")
        if (parts.size != 3 || base64(sign("${parts[0]}.${parts[1]}")) != parts[2]) return null
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        if (claims.optLong("exp") <= System.currentTimeMillis() / 1000) return null
        return accounts.firstOrNull { it.id == claims.optString("sub") }
    }

    private fun sign(data: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signingKey, "HmacSHA256")) }.doFinal(data.toByteArray())

    private fun base64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun authError(description: String) = JSONObject().put("error", "invalid_grant").put("error_description", description)

    private fun HttpExchange.reply(code: Int, json: Any) = send(code, "application/json", json.toString().toByteArray())

    private fun HttpExchange.send(code: Int, contentType: String, bytes: ByteArray) {
        responseHeaders.add("Content-Type", contentType)
        sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        responseBody.write(bytes)
    }

    companion object {
        private val VIN_FORMAT = Regex("[A-HJ-NPR-Z0-9]{17}")

        @JvmStatic
        fun main(args: Array<String>) {
            fun option(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args[it + 1] }
            val users = args.indices.filter { args[it] == "--user" }
                .associate { args[it + 1].substringBefore(':') to args[it + 1].substringAfter(':') }
            CloudStandIn(
                apiKey = option("--key") ?: error("--key is required"),
                users = users,
                storeVersionName = option("--store-version") ?: "1.0",
                storeVersionCode = option("--store-code")?.toInt() ?: 1,
                apk = File(option("--apk") ?: error("--apk is required")),
                port = option("--port")?.toInt() ?: 54321,
                secret = option("--jwt-secret")?.toByteArray(),
            )
            Thread.currentThread().join()
        }
    }
}
