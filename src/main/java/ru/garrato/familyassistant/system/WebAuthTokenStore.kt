/*
 * Keeps a sealed token in its own SharedPreferences file and opens it with the cipher on read.
 * Every method is synchronized on the store, and writes use commit, so a failed write throws.
 */
package ru.garrato.familyassistant.system

import android.content.SharedPreferences
import ru.garrato.familyassistant.push.SealedToken
import ru.garrato.familyassistant.push.SecretCipher

class WebAuthTokenStore(
    private val prefs: SharedPreferences,
    private val cipher: SecretCipher,
    private val resetKey: () -> Unit = {},
) {
    @Synchronized fun get(): String? = prefs.getString(SealedToken.SEALED, null)?.let(cipher::open)

    @Synchronized fun set(token: String) {
        if (token.isBlank()) throw IllegalArgumentException("invalid_auth_token")
        if (!SealedToken.put(prefs.edit(), cipher, token).commit()) throw IllegalStateException("auth_token_write_failed")
    }

    @Synchronized
    fun clear(reset: Boolean = false) {
        // The whole file is wiped first; a failed commit throws before resetKey runs.
        if (!prefs.edit().clear().commit()) throw IllegalStateException("auth_token_clear_failed")
        if (reset) resetKey()
    }

    companion object {
        const val PREFS = "fa_web_auth"
    }
}
