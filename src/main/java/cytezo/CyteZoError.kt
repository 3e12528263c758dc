/*
 * Describes one failure passed to onError callbacks: its error type, the kind of object involved,
 * that object's id if known, a message and an optional cause.
 */
package cytezo

public data class CyteZoError(
    public val type: ErrorType,
    public val objectType: ObjectType,

    /**
     * ID related to the error, if available
     */
    public val objectId: Long?,

    public val message: String,
    public val error: Exception?
) {
    public enum class ErrorType {
        NETWORK_ERROR, REMOTE_DECODE_FAILURE, STORY_LOAD_FAILED, AD_LOAD_FAILED
    }

    public enum class ObjectType {
        STORY, WIDGET, SHORTS, ADS
    }
}
