/*
 * Stand-in for at.bitfire.dav4jvm.BasicDigestAuthHandler (dav4jvm 2.x, not served by the
 * registries here). Only the constructor and the two roles WebDavApiClient uses: OkHttp
 * authenticator (answers a 401 with Basic or Digest) and network interceptor (sends the
 * remembered credentials up front on later requests). The work is done by okhttp-digest.
 */
package at.bitfire.dav4jvm

import com.burgstaller.okhttp.CachingAuthenticatorDecorator
import com.burgstaller.okhttp.DefaultRequestCacheKeyProvider
import com.burgstaller.okhttp.DispatchingAuthenticator
import com.burgstaller.okhttp.basic.BasicAuthenticator
import com.burgstaller.okhttp.digest.CachingAuthenticator
import com.burgstaller.okhttp.digest.Credentials
import com.burgstaller.okhttp.digest.DigestAuthenticator
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * @param domain credentials are only sent to this host (and its subdomains); null sends them to any host
 */
class BasicDigestAuthHandler(
    private val domain: String?,
    username: String,
    password: String
) : Authenticator, Interceptor {

    private val authCache = ConcurrentHashMap<String, CachingAuthenticator>()

    private val authenticator: Authenticator = run {
        val credentials = Credentials(username, password)
        val dispatcher = DispatchingAuthenticator.Builder()
            .with("digest", DigestAuthenticator(credentials))
            .with("basic", BasicAuthenticator(credentials))
            .build()
        CachingAuthenticatorDecorator(dispatcher, authCache)
    }

    private val cacheKeys = DefaultRequestCacheKeyProvider()

    override fun authenticate(route: Route?, response: Response): Request? {
        if (!inDomain(response.request)) return null
        return authenticator.authenticate(route, response)
    }

    // As a network interceptor it may call proceed() only once: it just adds the credentials that
    // answered this host's last challenge; a new 401 goes to authenticate() again. A request that
    // already carries an Authorization header (an authenticator's answer) goes out as it is.
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.header("Authorization") != null) return chain.proceed(request)
        val cached = if (inDomain(request)) authCache[cacheKeys.getCachingKey(request)] else null
        val authorized = cached?.authenticateWithState(chain.connection()?.route(), request)
        return chain.proceed(authorized ?: request)
    }

    private fun inDomain(request: Request): Boolean {
        val host = request.url.host
        return domain == null || host.equals(domain, ignoreCase = true) ||
                host.endsWith(".$domain", ignoreCase = true)
    }
}
