package cytezo

/**
 * Shows a notification on the story that is playing.
 */
public interface NotificationHandler {
    /**
     * The message may be null, so handlers must cope with a title alone.
     */
    public fun show(title: String, message: String?, duration: Double)
}
