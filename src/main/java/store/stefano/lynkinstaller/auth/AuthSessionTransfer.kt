/*
 * Turns a session or raw credentials into the JSON the store app reads, and builds the file's path
 * on the car for a given Android user. The type field tells the two formats apart. A null refresh
 * token, user id or VIN leaves its key out, because JSONObject.put removes the key for a null
 * value.
 */
package store.stefano.lynkinstaller.auth

import org.json.JSONObject

/**
 * The bootstrap file that the store app (store.stefano.appstore) reads at its first start, in its
 * files folder for the Android user.
 */
object AuthSessionTransfer {
    private const val STORE_PACKAGE = "store.stefano.appstore"
    private const val FILE_NAME = "auth_bootstrap.json"

    fun toJson(payload: AuthSessionPayload): String = JSONObject()
        .put("type", "session")
        .put("access_token", payload.accessToken)
        .put("refresh_token", payload.refreshToken)
        .put("user_id", payload.userId)
        .put("vin", payload.vin)
        .toString()

    fun credentialsToJson(credentials: AuthCredentials): String = JSONObject()
        .put("type", "credentials")
        .put("username", credentials.username)
        .put("password", credentials.password)
        .toString()

    /**
     * Example: user 10 gives /storage/emulated/10/Android/data/store.stefano.appstore/files.
     */
    fun remoteBootstrapDir(androidUserId: Int): String =
        "/storage/emulated/$androidUserId/Android/data/$STORE_PACKAGE/files"

    fun remoteBootstrapPath(androidUserId: Int): String =
        "${remoteBootstrapDir(androidUserId)}/$FILE_NAME"

    /** Where older installers left the file, shared by all users. */
    fun legacyBootstrapPath(androidUserId: Int): String =
        "/data/local/tmp/${STORE_PACKAGE}_${androidUserId}_$FILE_NAME"
}
