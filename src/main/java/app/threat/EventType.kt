/*
 * Two singleton ThreatTypes, each named by the string given to the ThreatType constructor.
 */
package app.threat

/** The threat types of memory protection, reported around the native protection step. */
internal object EventType {
    object MEMORY_START : ThreatType("MEMORY_PROTECTION_STARTED")

    object MEMORY_END : ThreatType("MEMORY_PROTECTION_ENDED")
}
