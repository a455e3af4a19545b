package org.evnenex.tyty.util

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * AES/ECB/PKCS5Padding 解密（与 Cloud189ApiClient 上传参数加密同一方案）：
 * key 取其 UTF-8 字节的前 16 字节（AES-128），密文为十六进制字符串（大小写均可）。
 */
object AesUtil {

    @JvmStatic
    fun decrypt(cipherText: String, key: String): String {
        val keyBytes = key.toByteArray(Charsets.UTF_8)
        require(keyBytes.size >= 16) { "AES key must be at least 16 bytes" }
        val hex = cipherText.trim()
        require(hex.isNotEmpty() && hex.length % 2 == 0) { "cipher text must be hex" }
        val data = ByteArray(hex.length / 2) { i ->
            hex.substring(i * 2, i * 2 + 2).toIntOrNull(16)?.toByte()
                ?: throw IllegalArgumentException("cipher text must be hex")
        }
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes.copyOf(16), "AES"))
        // A wrong key or damaged text fails here with BadPaddingException.
        return String(cipher.doFinal(data), Charsets.UTF_8)
    }
}
