package org.evnenex.tyty.cloud189.util

import java.net.URL
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random

/**
 * 天翼云盘 HMAC-SHA1 签名工具
 *
 * 签名串格式:
 * SessionKey={sessionKey}&Operate={method}&RequestURI={path}&Date={date}
 *
 * RequestURI 仅使用 path（不含域名），Date 为 GMT 格式
 */
object Cloud189SignatureUtil {

    /**
     * 生成请求签名
     *
     * @param sessionSecret AppSession 的 SessionSecret
     * @param sessionKey AppSession 的 SessionKey
     * @param httpMethod HTTP 方法 (GET/POST)
     * @param fullUrl 完整请求 URL，自动提取 path
     * @param dateGmt GMT 格式日期字符串
     * @return HMAC-SHA1 签名（大写十六进制）
     */
    fun generateSignature(
        sessionSecret: String,
        sessionKey: String,
        httpMethod: String,
        fullUrl: String,
        dateGmt: String
    ): String {
        // 提取 path（不含域名），解析失败时使用原始字符串
        val requestUri = try {
            URL(fullUrl).path
        } catch (_: Exception) {
            // Input that is not a full URL, such as a bare "/a/b", throws here and is signed
            // exactly as given.
            fullUrl
        }

        // The field names, their order and the "&" separators must stay exactly like this, because
        // any change produces a different HMAC.
        val signData = "SessionKey=$sessionKey&Operate=$httpMethod&RequestURI=$requestUri&Date=$dateGmt"
        return hmacSha1(sessionSecret, signData)
    }

    /**
     * 获取当前 GMT 日期字符串
     */
    fun getGmtDate(): String {
        // Locale.US keeps the day and month names in English whatever the device locale is.
        // SimpleDateFormat is not thread-safe, so a new one is built on every call.
        val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("GMT")
        return sdf.format(Date())
    }

    /**
     * 请求防缓存随机参数 rand
     */
    fun generateRand(): String = "${System.currentTimeMillis()}_${Random.nextInt(100000, 1000000)}"

    /**
     * HMAC-SHA1 计算，返回大写十六进制字符串
     */
    private fun hmacSha1(secret: String, data: String): String {
        val mac = Mac.getInstance("HmacSHA1")
        val keySpec = SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA1")
        mac.init(keySpec)
        val hashBytes = mac.doFinal(data.toByteArray(Charsets.UTF_8))
        // Each byte becomes two uppercase hex digits, so the 20-byte SHA-1 MAC always gives 40
        // characters.
        return hashBytes.joinToString("") { "%02X".format(it) }
    }

    /**
     * 上传文件时的签名
     *
     * @param secret AppSession 的 SessionSecret
     * @param signData pre-computed 签名原始字符串
     * @return HMAC-SHA1 签名（大写十六进制）
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun hmacSha1ForUpload(secret: String, signData: String): String {
        val mac = Mac.getInstance("HmacSHA1")
        val keySpec = SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA1")
        mac.init(keySpec)
        val hashBytes = mac.doFinal(signData.toByteArray(Charsets.UTF_8))
        return hashBytes.joinToString("") { "%02X".format(it) }
    }
}
