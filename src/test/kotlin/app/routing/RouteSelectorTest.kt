/*
 * Tests how RouteSelector chooses proxies. An Address with an explicit proxy uses only that proxy
 * and never asks the ProxySelector. Without one, the selector's answer is used, and a null or
 * empty answer falls back to a direct connection.
 */
package app.routing

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import javax.net.SocketFactory
import okhttp3.Address
import okhttp3.Authenticator
import okhttp3.ConnectionSpec
import okhttp3.Dns
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.internal.connection.RouteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RouteSelectorTest {
    private val httpProxy = Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.test", 3128))
    /**
     * Records each URI passed to a selector built in the current test.
     */
    private val asked = ArrayList<URI>()

    private fun selector(host: String, proxy: Proxy?, selected: List<Proxy>?): RouteSelector {
        val proxySelector = object : ProxySelector() {
            // Returns the configured list unchanged, null included, and records the URI it was
            // asked about.
            override fun select(uri: URI) = selected.also { asked += uri }
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        }
        // Port 80 with no TLS factories and only the cleartext spec makes this a plain HTTP
        // address.
        val address = Address(host, 80, Dns.SYSTEM, SocketFactory.getDefault(), null, null, null, Authenticator.NONE,
            proxy, listOf(Protocol.HTTP_1_1), listOf(ConnectionSpec.CLEARTEXT), proxySelector)
        val call = OkHttpClient().newCall(Request.Builder().url("http://$host/").build())
        // A fresh RouteDatabase means no route starts out marked as failed.
        return RouteSelector(address, RouteDatabase(), call, EventListener.NONE)
    }

    @Test
    fun explicitProxyIsTheOnlyOneAndTheSelectorIsNotAsked() {
        val routes = selector("example.test", httpProxy, listOf(Proxy.NO_PROXY))
        // The explicit proxy is the only choice even though the selector would have answered
        // NO_PROXY.
        assertEquals(listOf(httpProxy), routes.proxies)
        assertTrue(routes.hasNext() && asked.isEmpty())
    }

    @Test
    fun withoutProxyTheSelectorDecidesAndFallsBackToDirect() {
        assertEquals(listOf(httpProxy), selector("example.test", null, listOf(httpProxy)).proxies)
        // The selector is asked about the request URI built from the host.
        assertEquals(URI("http://example.test/"), asked.single())
        // An empty answer and a null answer both fall back to a direct connection.
        assertEquals(listOf(Proxy.NO_PROXY), selector("example.test", null, emptyList()).proxies)
        assertEquals(listOf(Proxy.NO_PROXY), selector("example.test", null, null).proxies)
        // An underscore leaves java.net.URI without a host: direct, selector not asked.
        assertEquals(listOf(Proxy.NO_PROXY), selector("my_host.test", null, listOf(httpProxy)).proxies)
        // The three example.test selectors account for all three asks, and the underscore host
        // added none.
        assertEquals(3, asked.size)
    }
}
