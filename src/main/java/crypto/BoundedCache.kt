package crypto

import java.security.KeyStore
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object BoundedCache {
    /** Opens a key sealed under the keystore key at [alias]: a 12-byte iv, then ciphertext and tag. */
    @JvmStatic
    @Throws(AEADBadTagException::class)
    fun unwrapKey(alias: String, sealed: ByteArray): ByteArray {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val kek = (ks.getEntry(alias, null) as KeyStore.SecretKeyEntry).secretKey as SecretKey
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, kek, GCMParameterSpec(128, sealed, 0, 12))
        return cipher.doFinal(sealed, 12, sealed.size - 12)
    }
}
