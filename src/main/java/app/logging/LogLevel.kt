package app.logging

/** Severity of a device-log entry, least to most severe, so levels compare with `>=`. */
enum class LogLevel { INFO, WARN, FATAL }
