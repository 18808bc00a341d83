package app.dispatch

/** Work TaskRunner kind 3 hands on: [dispatch] runs it. */
fun interface Dispatcher {
    fun dispatch()

    companion object {
        @JvmStatic
        fun dispatch(dispatcher: Dispatcher) = dispatcher.dispatch()
    }
}
