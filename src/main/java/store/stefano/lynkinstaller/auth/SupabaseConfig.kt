/*
 * Reads each setting again on every access, so a system property set while the program runs takes
 * effect at once. The derived URLs are built from the base URL with any trailing slash removed, so
 * the paths never get a double slash.
 */
package store.stefano.lynkinstaller.auth

/**
 * The cloud project's address, API key and e-mail domain come from settings: a system property
 * (supabase.url, supabase.anon.key, supabase.email.domain) or else the environment (SUPABASE_URL,
 * SUPABASE_ANON_KEY, SUPABASE_EMAIL_DOMAIN). A blank key means the cloud is not configured.
 */
object SupabaseConfig {
    val url: String get() = setting("supabase.url").trimEnd('/')
    val anonKey: String get() = setting("supabase.anon.key")
    val authEmailDomain: String get() = setting("supabase.email.domain")

    val authTokenUrl: String get() = "$url/auth/v1/token?grant_type=password"
    val refreshTokenUrl: String get() = "$url/auth/v1/token?grant_type=refresh_token"
    val bindVinUrl: String get() = "$url/rest/v1/rpc/bind_vin"

    fun profileVinUrl(userId: String): String = "$url/rest/v1/profiles?select=vin&id=eq.$userId"

    private fun setting(name: String): String =
        System.getProperty(name) ?: System.getenv(name.uppercase().replace('.', '_')).orEmpty()
}
