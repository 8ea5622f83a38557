/*
 * Provides string helpers for building comparable keys and fixed-length digests.
 */
package app.parser

import java.security.MessageDigest

object ValueHasher {

    /**
     * Trims and lowercases, then keeps only letters and digits, so " A-1 b " becomes "a1b".
     */
    fun normalizeKey(value: String): String = value.trim()
        .lowercase()
        .filter { character -> character.isLetterOrDigit() }

    /**
     * Hashes the UTF-8 bytes and writes each byte as two lowercase hex digits, giving 64
     * characters.
     */
    fun sha256Hex(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { byte -> "%02x".format(byte) }
}
