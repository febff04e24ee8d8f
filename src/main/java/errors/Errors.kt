package errors

/** The error's class and message, for a log line. */
fun Throwable.errorDescription(): String = javaClass.name + (message?.let { ": $it" } ?: "")
