/*
 * These are the string keys Dart puts in a grid view's creation arguments, together with the
 * prefix each view's channel name is built from.
 */
package app.braronor

/**
 * Keys of the grid view's creation arguments; each view's channel is "$channelPrefix-$viewId".
 */
object ArgKeys {
    /**
     * With view id 1 the channel is braronor/story_grid-1, which is the name the Flutter example
     * listens on.
     */
    const val channelPrefix = "braronor/story_grid"

    const val layoutMode = "layoutMode"
    const val gridBehaviour = "gridBehaviour"
    const val widgetId = "widgetId"
    const val titlePadding = "titlePadding"
    const val autoPlay = "autoPlay"
    const val tags = "tags"
    const val customParams = "customParams"
    const val handle = "handle"
    const val playback = "playback"
    const val urlPresentation = "urlPresentation"
    const val changeMode = "changeMode"
    const val mute = "mute"
    const val customIntegrations = "customIntegrations"
    const val customAds = "customAds"
}
