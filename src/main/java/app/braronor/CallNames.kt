package app.braronor

/**
 * Methods Dart calls on a grid view's channel.
 */
object CallNames {
    /**
     * Sent on a view's own channel, not the plugin's "braronor" channel.
     */
    const val load = "load"
    const val updateConfig = "updateConfig"
    const val openStoryByHandle = "openStoryByHandle"
    const val openStoryById = "openStoryById"
    const val openStoryAt = "openStoryAt"
}
