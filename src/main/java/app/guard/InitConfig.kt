/*
 * Carries a start's inputs, with no checks in the constructor. validate must be called for the
 * seed range, and both resource getters return the one given id.
 */
package app.guard

/**
 * What a start is given: the configuration's XML resource, the digest seed (-1 for none) and the
 * activities to track (empty: every activity).
 */
class InitConfig(
    private val resId: Int,
    val seed: Int = -1,
    private val trackedActivities: List<String> = emptyList(),
) {
    /** A seed is -1 or not negative. */
    fun validate() {
        // E.g. -1 and 0 pass, while -2 throws IllegalArgumentException.
        require(seed >= -1) { "Invalid InitConfig: digestSeed must be -1 or positive, was $seed" }
    }

    fun getResId(): Int = resId

    /** The configuration is an XML resource, so its XML id is the given id. */
    fun getXmlResId(): Int = resId

    fun getTrackedActivities(): List<String> = trackedActivities
}
