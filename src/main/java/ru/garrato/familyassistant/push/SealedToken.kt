/*
 * Keeps a bearer token in SharedPreferences under the sealed key, reading it through a
 * SecretCipher and moving any plaintext found under the legacy key into sealed form.
 */
package ru.garrato.familyassistant.push

import android.content.SharedPreferences
import java.security.GeneralSecurityException

/**
 * Stores the bearer token sealed by a [SecretCipher], migrating the legacy
 * plaintext slot on first read.
 */
object SealedToken {
    const val SEALED = "tokenSealed"
    const val LEGACY = "token"

    /** The stored token, sealing any legacy plaintext it finds. */
    fun read(prefs: SharedPreferences, cipher: SecretCipher): String? {
        prefs.getString(SEALED, null)?.let {
            // A legacy entry left beside a sealed value is removed before opening, so the
            // plaintext does not linger.
            if (prefs.contains(LEGACY)) prefs.edit().remove(LEGACY).commit()
            return cipher.open(it)
        }
        val plain = prefs.getString(LEGACY, null) ?: return null
        // If sealing fails, keep the plaintext; the next read retries the seal.
        val sealed =
            try {
                cipher.seal(plain)
            } catch (_: GeneralSecurityException) {
                null
            } catch (_: RuntimeException) {
                null
            }
        if (sealed != null) {
            prefs.edit()
                .putString(SEALED, sealed)
                .remove(LEGACY)
                .commit()
        }
        return plain
    }

    /**
     * Unlike read, sealing errors here reach the caller, who must still commit or apply the
     * returned editor.
     */
    fun put(edit: SharedPreferences.Editor, cipher: SecretCipher, token: String): SharedPreferences.Editor =
        edit.putString(SEALED, cipher.seal(token)).remove(LEGACY)
}
