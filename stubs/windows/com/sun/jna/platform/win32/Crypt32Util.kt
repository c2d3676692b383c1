// Stand-in for JNA's Windows DPAPI wrapper (jna-platform Crypt32Util), which needs crypt32.dll.
// Only the two calls the client makes. Data is sealed with AES-GCM under a key derived from the
// current user, so a value written by another account fails to open, as with DPAPI. The test and
// start commands in the README put it ahead of jna-platform; the built program never contains it.
package com.sun.jna.platform.win32

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Crypt32Util {
    private const val IV_BYTES = 12

    /**
     * Unlike DPAPI, which is bound to the Windows logon secret, this key is the SHA-256 of
     * user.name and user.home, so changing either makes earlier data unreadable.
     */
    private fun key(): SecretKeySpec {
        val user = "${System.getProperty("user.name")}|${System.getProperty("user.home")}"
        return SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(user.toByteArray(Charsets.UTF_8)), "AES")
    }

    @JvmStatic
    fun cryptProtectData(data: ByteArray): ByteArray {
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, iv))
        return iv + cipher.doFinal(data)
    }

    @JvmStatic
    fun cryptUnprotectData(data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, data, 0, IV_BYTES))
        return cipher.doFinal(data, IV_BYTES, data.size - IV_BYTES)
    }
}
