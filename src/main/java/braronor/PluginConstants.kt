package braronor

/**
 * The plugin's channel, the grid's platform view type, and the argument keys of Dart's calls.
 */
object PluginConstants {
  const val channelName = "braronor"
  /**
   * Equals ArgKeys.channelPrefix; each view's channel appends "-" and its id.
   */
  const val viewType = "braronor/story_grid"

  const val domain = "domain"
  const val publicKey = "publicKey"
  const val region = "region"
  const val viewId = "viewId"
  const val widgetType = "widgetType"
  const val visibility = "visibility"
  const val startPosition = "startPosition"
  const val slug = "slug"
  const val collectionTitle = "collectionTitle"
  const val height = "height"
}
