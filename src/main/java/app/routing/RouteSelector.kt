/*
 * Decides the ordered list of proxies that connection attempts may use for an address and reports
 * whether any route is left. The list is fixed once in init. nextProxyIndex walks through it, and
 * deferredRoutes holds further routes.
 */
package app.routing

import java.net.Proxy
import okhttp3.Address
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.internal.connection.RouteDatabase
import okhttp3.internal.immutableListOf
import okhttp3.internal.toImmutableList

/**
 * Works out the proxies to try for [address] and tracks which routes are
 * still left to attempt.
 */
class RouteSelector(
    val address: Address,
    val routeDatabase: RouteDatabase,
    val call: Call,
    val eventListener: EventListener,
) {
    var proxies: List<Proxy> = emptyList()
    var initialProxies: List<Proxy> = emptyList()

    init {
        val url = address.url
        val proxy = address.proxy
        // An explicit proxy on the address is used alone; otherwise a URI without a host, or a
        // selector returning null or an empty list, falls back to a direct connection.
        proxies =
            if (proxy != null) {
                listOf(proxy)
            } else {
                val uri = url.toUri()
                if (uri.host == null) {
                    immutableListOf(Proxy.NO_PROXY)
                } else {
                    val proxiesOrNull = address.proxySelector.select(uri)
                    if (proxiesOrNull.isNullOrEmpty()) {
                        immutableListOf(Proxy.NO_PROXY)
                    } else {
                        proxiesOrNull.toImmutableList()
                    }
                }
            }
    }

    var nextProxyIndex: Int = 0
    val deferredRoutes: ArrayList<Any> = ArrayList()

    /** Returns true if there's another route to attempt. */
    operator fun hasNext(): Boolean {
        // True while unused proxies remain, and also while deferred routes are queued after every
        // proxy has been tried.
        return nextProxyIndex < proxies.size || deferredRoutes.isNotEmpty()
    }
}
