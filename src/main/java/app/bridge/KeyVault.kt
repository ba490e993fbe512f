/*
 * Encrypts strings at rest with a 64-byte random key split into an AES-GCM part and an HMAC-SHA256
 * part, and stores that key in a file sealed by an AES-GCM key held in the Android Keystore.
 * createKey builds the key, writes the sealed record to a temporary file and reads it back through
 * parseRecord to check it, renames it into place, then calls install. install publishes the two
 * halves, keyId and READY in volatile fields that encrypt, decrypt and hmac read. Until READY,
 * encrypt and sign emit "P:" plaintext forms, and decrypt rejects "E1:" rows.
 */
package app.bridge

import crypto.BoundedCache
import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Cifrado en reposo con una clave de 64 bytes (AES + HMAC) guardada en archivo y sellada con una
 * clave AES del Android Keystore.
 */
class KeyVault private constructor(@JvmField val file: File) {

    /**
     * Written only by install, which runs after the file is saved; encrypt and decrypt read it
     * once into a local, so a concurrent install cannot change the key partway through an
     * operation.
     */
    @Volatile @JvmField var encKey: SecretKeySpec? = null
    @Volatile @JvmField var macKey: SecretKeySpec? = null
    /**
     * Checked together with encKey/macKey; any state other than READY makes encrypt and sign fall
     * back to "P:" output and makes decrypt and hmac refuse.
     */
    @Volatile @JvmField var state = Availability.UNAVAILABLE
    /**
     * Embedded in every "E1:" value, so decrypt can reject rows sealed under another key before it
     * tries the tag.
     */
    @Volatile @JvmField var keyId: String? = ""
    @Volatile private var lastWrite = 0L
    @Volatile private var cachedKey: String? = null
    /**
     * Holds the millisecond timestamp that setAside also put into the renamed file's name.
     */
    @Volatile @JvmField var setAsideTime = 0L
    @Volatile @JvmField var lastAttempt = 0L
    @Volatile @JvmField var reason: String? = null

    fun createKey() {
        // The 6 random bytes become the key id; URL-safe Base64 without padding turns them into 8
        // characters, so the alias is 11 + 8 = 19 bytes, and that length is stored in the single
        // length byte.
        val data = ByteArray(64).also { random.nextBytes(it) }
        val salt = ByteArray(6).also { random.nextBytes(it) }
        val id = Base64.encodeToString(salt, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val alias = "vita_vault_$id"

        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // A Keystore key already under this alias is reused; otherwise a 256-bit AES-GCM key is
        // generated whose IV the Keystore picks itself (randomized encryption is required).
        if (!ks.containsAlias(alias)) {
            val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            kg.init(KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build())
            kg.generateKey()
        }

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val ks2 = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val kek = (ks2.getEntry(alias, null) as KeyStore.SecretKeyEntry).secretKey
        cipher.init(Cipher.ENCRYPT_MODE, kek)
        val iv = cipher.iv
        // The IV comes from the Keystore cipher and is stored in front of the sealed bytes;
        // parseRecord's size check assumes it is 12 bytes.
        require(iv.size == 12)
        val sealed = cipher.doFinal(data) // ciphertext||tag
        val payload = iv + sealed

        // The record layout is magic, 6 id bytes, alias length byte, alias, IV, then the 64 sealed
        // key bytes and the 16-byte tag. It is fsynced to ".tmp" first, so the real file is only
        // replaced by rename after verification.
        file.parentFile?.mkdirs()
        // Escrito completo y leído de vuelta antes del reemplazo atómico.
        java.io.File(file.parentFile, file.name + ".tmp").let { tmp ->
            java.io.FileOutputStream(tmp).use { s -> s.write(magic + salt + byteArrayOf(alias.toByteArray(Charsets.UTF_8).size.toByte()) + alias.toByteArray(Charsets.UTF_8) + payload); s.fd.sync() }
            // La clave leída de vuelta debe coincidir con la escrita antes de reemplazar el archivo.
            val reread = parseRecord(java.io.File(file.parentFile, file.name + ".tmp").readBytes())
                ?: throw IllegalStateException("key readback")
            val back = BoundedCache.unwrapKey(reread.second, reread.third)
            // Both the unwrapped bytes and the id parsed back from disk must match what was
            // generated; otherwise the temporary file is left behind and the live file is
            // untouched.
            if (!back.contentEquals(data) || reread.first != id) throw IllegalStateException("key verify")
            back.fill(0)
            if (!tmp.renameTo(file)) throw IllegalStateException("key rename")
        }
        // install zeroes data, so it must come last, after the readback comparison.
        install(id, data)
    }

    /** Instala la clave: los primeros 32 bytes para AES y los últimos 32 para HMAC. */
    fun install(id: String, data: ByteArray) {
        require(data.size == 64) { "key size" }
        // copyOfRange makes copies before data.fill(0) wipes the caller's array, so the key specs
        // keep their bytes.
        encKey = SecretKeySpec(data.copyOfRange(0, 32), "AES")
        macKey = SecretKeySpec(data.copyOfRange(32, 64), "HmacSHA256")
        data.fill(0)
        keyId = id
        state = Availability.READY
        cachedKey = null
    }

    // --- cifrado ---

    /** Sin clave lista el texto se guarda como "P:" + texto plano. */
    fun encrypt(plain: String?, aad: String): String? {
        if (plain == null) return null
        val ek = encKey
        // A null input stays null. Without a ready key, the caller's text is stored with the "P:"
        // prefix, and decrypt later returns it without any key.
        if (state != Availability.READY || ek == null) return "P:$plain"
        val kid = keyId
        val pt = plain.toByteArray(Charsets.UTF_8)
        // Each call draws a fresh random 12-byte IV. The output is "E1:" + key id + ":" +
        // Base64(iv || ciphertext || 128-bit tag), and the aad bytes are authenticated but not
        // stored.
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, ek, GCMParameterSpec(128, iv))
        c.updateAAD(aad.toByteArray(Charsets.UTF_8))
        val ct = c.doFinal(pt)
        return "E1:$kid:" + Base64.encodeToString(iv + ct, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    fun decrypt(stored: String?, aad: String): String? {
        if (stored == null) return null
        if (stored.startsWith("P:")) return stored.substring(2)
        if (!stored.startsWith("E1:")) throw RowException("format")
        // The search starts at index 3, past "E1:". For "E1:abcdefgh:xyz" it finds the colon at
        // 11, so the id is "abcdefgh" and the Base64 part is "xyz".
        val c2 = stored.indexOf(':', 3)
        if (c2 < 0) throw RowException("format")
        val rowId = stored.substring(3, c2)
        val data = stored.substring(c2 + 1)
        val ek = encKey
        if (state != Availability.READY || ek == null) throw RowException("unavailable")
        if (rowId != keyId) throw RowException("other key")
        val all = try {
            Base64.decode(data, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        } catch (_: IllegalArgumentException) { throw RowException("format") }
        // The minimum is 12 IV bytes plus a 16-byte tag; an empty plaintext yields exactly 28
        // bytes.
        if (all.size < 12 + 16) throw RowException("short")
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // The IV is read from the first 12 bytes of the decoded buffer, and the rest is passed as
        // ciphertext plus tag.
        c.init(Cipher.DECRYPT_MODE, ek, GCMParameterSpec(128, all, 0, 12))
        c.updateAAD(aad.toByteArray(Charsets.UTF_8))
        val pt = try {
            c.doFinal(all, 12, all.size - 12)
        } catch (_: AEADBadTagException) {
            throw RowException("tag")  // integridad: fila manipulada o clave ajena
        }
        return String(pt, Charsets.UTF_8)
    }

    fun hmac(kind: String, vararg parts: String): String? {
        val mk = macKey ?: return null
        if (state != Availability.READY) return null
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(mk)
        mac.update(kind.toByteArray(Charsets.UTF_8))
        // A zero byte separates kind from the joined parts, so the kind and the data that follows
        // are read as separate fields.
        mac.update(0)
        val digest = mac.doFinal(parts.joinToString("", transform = TagEncoder(1)).toByteArray(Charsets.UTF_8))
        return "H:" + Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /**
     * Falls back to "P:" plus the same joined parts when hmac returns null, so callers always
     * receive a string.
     */
    fun sign(kind: String, vararg parts: String): String =
        hmac(kind, *parts) ?: ("P:" + parts.joinToString("", transform = TagEncoder(1)))

    fun setAside(reason: String) {
        val t = System.currentTimeMillis()
        // Aparta el archivo de claves con el motivo y la hora en el nombre.
        if (!file.renameTo(java.io.File(file.parentFile, file.name + "." + reason + "-" + t))) {
            throw IllegalStateException("set aside")
        }
        setAsideTime = t
    }

    companion object {
        @Volatile private var instance: KeyVault? = null

        @JvmStatic
        fun get(a: Context): KeyVault {
            // Double-checked locking on the companion ensures only one instance per process; the
            // volatile field makes the published instance visible to other threads.
            return instance ?: synchronized(this) {
                instance ?: KeyVault(File(a.filesDir, "vita.vault")).also { instance = it }
            }
        }

        private val magic = "VVK1".toByteArray(Charsets.UTF_8)
        private val magicD = "VVD1".toByteArray(Charsets.UTF_8)
        private val random = SecureRandom()

        /** Registro: magia, id (6 bytes), longitud y alias, y la clave sellada (iv + cifrado + tag). */
        @JvmStatic
        fun parseRecord(bytes: ByteArray): Triple<String, String, ByteArray>? {
            // With the 4-byte magic, the id occupies bytes 4–9, the alias length byte is at index
            // 10, and the alias starts at 11.
            val idEnd = magic.size + 6
            val aliasStart = magic.size + 7
            if (bytes.size < aliasStart) return null
            if (!bytes.copyOfRange(0, magic.size).contentEquals(magic)) return null
            val aliasLen = bytes[idEnd].toInt() and 0xff
            // Returns null for a short buffer, wrong magic, zero alias length, or fewer than 92
            // bytes after the alias; all bytes after the alias are returned as the sealed key.
            if (aliasLen != 0) {
                val aliasEnd = aliasLen + aliasStart
                // iv (12) + clave sellada (64) + tag (16)
                if (bytes.size >= aliasEnd + 92) {
                    val id = Base64.encodeToString(bytes.copyOfRange(magic.size, idEnd), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
                    val alias = String(bytes.copyOfRange(aliasStart, aliasEnd), Charsets.UTF_8)
                    val sealed = bytes.copyOfRange(aliasEnd, bytes.size)
                    return Triple(id, alias, sealed)
                }
            }
            return null
        }
    }
}
