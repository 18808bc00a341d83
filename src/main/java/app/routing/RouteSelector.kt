package app.routing

import java.net.Proxy

/**
 * Works out the proxies to try for [address] and tracks which routes are
 * still left to attempt.
 */
class RouteSelector(
    val address: E1.a_2,
    val routeDatabase: Y1.b_2,
    val call: E1.e_2,
    val eventListener: E1.b_2,
) {
    var proxies: List<Proxy> = emptyList()
    var initialProxies: List<Proxy> = emptyList()

    init {
        val url = address.i
        val proxy = address.g
        proxies =
            if (proxy != null) {
                // An explicit proxy on the address is used on its own, and the selector is never
                // consulted.
                listOf(proxy)
            } else {
                val uri = url.h()
                // With no host in the URI, the selector is not asked and a direct connection is
                // the only choice.
                if (uri.host == null) {
                    F1.c_2.l(Proxy.NO_PROXY)
                } else {
                    val proxiesOrNull = address.h.select(uri)
                    // A null or empty selector result falls back to a direct connection, so the
                    // list is never empty.
                    if (proxiesOrNull.isNullOrEmpty()) {
                        F1.c_2.l(Proxy.NO_PROXY)
                    } else {
                        F1.c_2.x(proxiesOrNull)
                    }
                }
            }
    }

    var nextProxyIndex: Int = 0
    val deferredRoutes: ArrayList<Any> = ArrayList()

    /** Returns true if there's another route to attempt. */
    operator fun hasNext(): Boolean {
        // True while untried proxies remain or deferred routes are still queued.
        return nextProxyIndex < proxies.size || deferredRoutes.isNotEmpty()
    }
}
