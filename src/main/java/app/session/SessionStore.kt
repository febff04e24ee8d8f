/*
 * Keeps one volatile id, empty until setSessionId; each call replaces the last one.
 */
package app.session

/** The host's user or session id; a start reports USER_IDENTIFIER_SET when one is set. */
class SessionStore {
    @Volatile
    private var sessionId: String = ""

    fun getSessionId(): String = sessionId

    fun setSessionId(id: String) {
        sessionId = id
    }
}
