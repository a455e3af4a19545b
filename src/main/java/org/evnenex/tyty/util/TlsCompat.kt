/*
 * Builds the X509TrustManager that createSocketFactory wraps into an SSLSocketFactory. On API 25
 * and above the platform's default trust manager is returned unchanged. Below that, a new
 * in-memory KeyStore is filled with every issuer the default manager accepts plus four CA
 * certificates bundled as raw resources, and a trust manager is built over that store.
 */
package org.evnenex.tyty.util

import android.content.Context
import android.os.Build
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.evnenex.tyty.R

/**
 * TLS 兼容性工具：API < 25 时手动构建 TrustManager，在系统证书之外加入内置的 CA 证书。
 */
object TlsCompat {

    fun buildTrustManager(context: Context): X509TrustManager {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            return systemTrustManager()
        }

        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        // load(null) creates an empty store instead of reading one from a stream.
        keyStore.load(null)

        val systemTm = systemTrustManager()
        // Copies the system roots so the custom store keeps them, under aliases system_0, system_1
        // and so on.
        systemTm.acceptedIssuers.forEachIndexed { index, cert ->
            keyStore.setCertificateEntry("system_$index", cert)
        }

        val certificateFactory = CertificateFactory.getInstance("X.509")
        // Aliases join the tag and list position, e.g. extra_<tag>_2 for the third entry, so they
        // never clash with system_ aliases. A resource that fails to open or parse is skipped and
        // the rest still load.
        EXTRA_CA_RESOURCES.forEachIndexed { index, (resId, tag) ->
            try {
                context.resources.openRawResource(resId).use { input ->
                    val cert = certificateFactory.generateCertificate(input)
                    keyStore.setCertificateEntry("extra_${tag}_$index", cert)
                }
            } catch (e: Exception) {
                // 加载失败的证书直接跳过
            }
        }

        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(keyStore)
        // first() throws if the factory yields no X509TrustManager.
        return tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    fun createSocketFactory(trustManager: X509TrustManager): SSLSocketFactory {
        val sslContext = SSLContext.getInstance("TLS")
        // Server trust comes only from the given manager; null key managers and a null
        // SecureRandom leave those to the provider's defaults.
        sslContext.init(null, arrayOf<TrustManager>(trustManager), null)
        return sslContext.socketFactory
    }

    private fun systemTrustManager(): X509TrustManager {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore selects the platform's default CA store.
        tmf.init(null as KeyStore?)
        return tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    private val EXTRA_CA_RESOURCES = listOf(
        R.raw.isrg_root_x1 to "isrg_root_x1",
        R.raw.wotrus_rsa_ov_ssl_ca_2 to "wotrus_rsa_ov_ssl_ca_2",
        R.raw.sectigo_public_server_auth_root_r46 to "sectigo_public_server_auth_root_r46",
        R.raw.usertrust_rsa_ca to "usertrust_rsa_ca"
    )
}
