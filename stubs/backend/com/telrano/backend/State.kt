// Part of the STAND-IN for the Telrano backend server (see Backend.kt).
package com.telrano.backend

import java.util.WeakHashMap
import kotlin.properties.ReadOnlyProperty

private val states = WeakHashMap<Backend, MutableMap<String, Any>>()

/** Per-backend state for an area file: created on first use, kept while the backend lives. */
fun <T : Any> lazyState(create: () -> T) = ReadOnlyProperty<Backend, T> { backend, prop ->
    @Suppress("UNCHECKED_CAST")
    synchronized(states) { states.getOrPut(backend) { HashMap() }.getOrPut(prop.name, create) as T }
}
