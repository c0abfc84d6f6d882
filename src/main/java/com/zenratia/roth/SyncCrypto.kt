/*
 * Handles the "roth/crypto" channel, which encrypts and decrypts sync data with a password. Each
 * call derives a key from the password and a salt, and the salt and IV travel in front of the
 * ciphertext, so decrypting needs only the password and the Base64 string.
 */
package com.zenratia.roth

import android.app.Application
import android.util.Base64

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Шифрование данных синхронизации паролем: AES-256-GCM, ключ из пароля и
 * случайной соли (PBKDF2WithHmacSHA256). Результат — Base64 от соли, IV и шифротекста.
 */
object SyncCrypto {
    /**
     * Byte counts of the salt and IV at the front of the decoded data; decrypt slices the data at
     * these offsets.
     */
    private const val SALT = 16
    private const val IV = 12
    /**
     * Every encrypt and decrypt call runs all of these PBKDF2 rounds again, which makes each call
     * noticeably slow.
     */
    private const val ITERATIONS = 100_000

    fun register(app: Application, messenger: BinaryMessenger) {
        MethodChannel(messenger, "roth/crypto").setMethodCallHandler { call, result ->
            val password = call.argument<String>("password") ?: ""
            try {
                when (call.method) {
                    "encrypt" -> result.success(encrypt(call.argument<String>("text") ?: "", password))
                    "decrypt" -> result.success(decrypt(call.argument<String>("data") ?: "", password))
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                // A wrong password fails the GCM tag check; broken data fails to decode.
                result.error("crypto", e.message ?: "неверный пароль или данные", null)
            }
        }
    }

    private fun key(password: String, salt: ByteArray): SecretKeySpec {
        // 256 is the key length in bits, which gives AES-256.
        val spec = PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)
        val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return SecretKeySpec(bytes, "AES")
    }

    private fun encrypt(text: String, password: String): String {
        val rnd = SecureRandom()
        // A fresh salt and IV on every call make the output differ each time, even for the same
        // text and password.
        val salt = ByteArray(SALT).also { rnd.nextBytes(it) }
        val iv = ByteArray(IV).also { rnd.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key(password, salt), GCMParameterSpec(128, iv))
        // The output is salt, then IV, then ciphertext with a 16-byte tag. For the 3-byte text
        // "abc" that is 16+12+3+16=47 bytes, which is 64 Base64 characters.
        return Base64.encodeToString(salt + iv + c.doFinal(text.toByteArray()), Base64.NO_WRAP)
    }

    private fun decrypt(data: String, password: String): String {
        val all = Base64.decode(data, Base64.NO_WRAP)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // The key is derived again from the stored salt; a wrong password yields a different key,
        // and doFinal then throws.
        c.init(Cipher.DECRYPT_MODE, key(password, all.copyOfRange(0, SALT)),
            GCMParameterSpec(128, all, SALT, IV))
        // The ciphertext starts after the 28 header bytes. Data shorter than that, or a changed
        // byte, throws, and the handler reports the failure as an error.
        return String(c.doFinal(all, SALT + IV, all.size - SALT - IV))
    }
}
