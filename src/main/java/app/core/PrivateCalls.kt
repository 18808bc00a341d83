package app.core

/**
 * Calls [name], a method this library class keeps private and offers no public entry for, on
 * [target] (null when static). Used where this app runs such library code itself.
 */
fun Class<*>.callPrivate(name: String, target: Any?, vararg args: Any?): Any? =
    declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(target, *args)
