/*
 * Checks the parts of an incoming app link against one fixed host.
 */
package ru.garrato.familyassistant.system

object AppLinkRules {
    const val HOST = "applinks.example"
    /**
     * The anchors require exactly 43 letters, digits, underscores or hyphens after /invite/, so 42
     * or 44 fail.
     */
    private const val INVITE_PATH = "^/invite/[A-Za-z0-9_-]{43}$"
    private val INVITE = Regex(INVITE_PATH)

    /**
     * Accepts only https pairing and invite links on [HOST].
     * Any other origin, scheme, userinfo, port or path is rejected.
     */
    fun accepts(
        scheme: String?,
        host: String?,
        port: Int,
        userInfo: String?,
        path: String?,
    ): Boolean {
        // The port must be -1 or 443.
        if (scheme != "https" || host != HOST || userInfo != null || port !in listOf(-1, 443)) {
            return false
        }
        // A null path fails both checks, and "/pair/" is rejected.
        return path == "/pair" || (path?.matches(INVITE) == true)
    }
}
