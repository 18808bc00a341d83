package app.widget

/** The target of TaskRunner's default kind, which only checks its type. */
interface Holder
