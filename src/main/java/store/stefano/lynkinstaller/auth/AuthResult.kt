/*
 * Value types shared by sign-in, VIN binding and session transfer: a sealed success-or-error
 * result, user credentials, session fields, and the exception for a rejected or missing session.
 */
package store.stefano.lynkinstaller.auth

sealed class AuthResult {
    data class Success(val accessToken: String) : AuthResult()
    data class Error(val message: String) : AuthResult()
}

data class AuthCredentials(val username: String, val password: String)

data class AuthSessionPayload(
    val accessToken: String,
    val refreshToken: String?,
    val userId: String?,
    val vin: String?,
)

/** The stored session is missing or the store API refused its token. */
class SessionExpiredException(message: String) : Exception(message)
