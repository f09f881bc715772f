/*
 * Encrypts and decrypts strings with AES-GCM under a key from the constructor's provider function.
 * The output is "v1", the IV and the ciphertext with its tag, each in lowercase hex and separated
 * by colons. seal lets the provider create a key if there is none. open only reads an existing key
 * and returns null for malformed input, a missing key or a failed tag check. Both methods store
 * the latest sealed/plain pair under the object's lock, so opening that same sealed string again
 * skips the cipher.
 */
package ru.garrato.familyassistant.push

import java.security.InvalidKeyException
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Запечатывает строки AES/GCM в формате "v1:iv:шифртекст" (hex).
 * Последняя пара «запечатанное → открытое» кэшируется.
 */
class AesGcmSealer(private val key: (create: Boolean) -> SecretKey?) : SecretCipher {
    /**
     * Read and written only inside synchronized(this). A cached null plain value means that sealed
     * string did not open, and open returns that null again without decrypting.
     */
    private var last: Pair<String, String?>? = null

    override fun seal(plain: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // Passing true lets the provider create a key. If it still returns null, error() throws
        // IllegalStateException with the message secret_key_missing.
        cipher.init(Cipher.ENCRYPT_MODE, key(true) ?: error("secret_key_missing"))
        // Новый случайный IV ОБЯЗАН стоять перед каждой шифрацией одним ключом.
        // Повтор пары "ключ + IV" ломает GCM: сообщения можно связать и затем
        // подделать, а значит недопустимо сохранить только первый IV.
        val iv = hex(cipher.iv)
        // doFinal puts the 16-byte tag after the ciphertext, so the hex body has two characters
        // per UTF-8 byte of plain text plus 32.
        val bytes = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        return "$VERSION:$iv:${hex(bytes)}".also {
            synchronized(this) { last = it to plain }
        }
    }

    override fun open(sealed: String): String? {
        synchronized(this) {
            last?.let { (text, plain) -> if (text == sealed) return plain }
        }
        // Decryption runs outside the lock. Two concurrent opens may both decrypt, and the one
        // that writes the cache last wins.
        val opened = decrypt(sealed)
        synchronized(this) { last = sealed to opened }
        return opened
    }

    private fun decrypt(sealed: String): String? {
        val parts = sealed.split(':')
        // The input must have exactly three parts, for example "v1:" followed by 24 hex characters
        // for the IV, a colon, and at least 32 hex characters.
        if (parts.size != 3 || parts[0] != VERSION) return null
        val iv = unhex(parts[1])
        val body = unhex(parts[2])
        // The IV must be 12 bytes. The body must be at least 16 bytes because the tag alone is
        // TAG_BITS / 8 = 16 bytes, so an empty plain text seals to exactly 16 bytes.
        if (iv == null || body == null || iv.size != IV_BYTES || body.size < 16) return null
        // Passing false means opening never creates a key. With no key, open returns null.
        val key = key(false) ?: return null
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
            String(cipher.doFinal(body), Charsets.UTF_8)
        } catch (_: AEADBadTagException) {
            null
        } catch (_: InvalidKeyException) {
            null
        }
    }

    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_BYTES = 12
        private const val TAG_BITS = 128
        private const val VERSION = "v1"

        private const val DIGITS = "0123456789abcdef"

        private fun hex(bytes: ByteArray): String {
            val text = StringBuilder(bytes.size * 2)
            for (value in bytes) {
                val byte = value.toInt()
                // The masks hide sign extension. Byte -1 becomes int -1, (-1 shr 4) and 15 = 15,
                // and -1 and 15 = 15, which gives "ff".
                text.append(DIGITS[(byte shr 4) and 15]).append(DIGITS[byte and 15])
            }
            return text.toString()
        }

        private fun unhex(text: String): ByteArray? {
            if (text.length % 2 != 0) return null
            val out = ByteArray(text.length / 2)
            var index = 0
            while (index < out.size) {
                val upper = DIGITS.indexOf(text[index * 2])
                val lower = DIGITS.indexOf(text[index * 2 + 1])
                // Only lowercase digits are found in DIGITS, so "AB" returns null.
                if (upper < 0 || lower < 0) return null
                out[index] = ((upper shl 4) or lower).toByte()
                index += 1
            }
            return out
        }
    }
}
