package ru.garrato.familyassistant.push

/**
 * At-rest protection for the stored bearer token.
 *
 * Route every read and write of the stored value through this seam.
 */
interface SecretCipher {
    /** Opens a value produced by [seal]. */
    fun open(sealed: String): String?

    /** Seals [plain]; returns the sealed form. */
    fun seal(plain: String): String
}
