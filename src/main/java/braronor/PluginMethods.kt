package braronor

/**
 * Method names on the plugin's channel: the calls Dart makes, then the calls sent back to Dart.
 */
object PluginMethods {
  /**
   * Dart sends these on the "braronor" channel.
   */
  const val initialize = "initialize"
  const val getPlatformVersion = "getPlatformVersion"
  const val getWidgetHeight = "getWidgetHeight"
  const val setWidgetHeight = "setWidgetHeight"
  const val setWidgetVisibility = "setWidgetVisibility"
  const val setStartPosition = "setStartPosition"
  const val disposeWidget = "disposeWidget"
  const val disposeSdk = "disposeSdk"

  /**
   * The plugin sends these to Dart, whose replies come back; the example answers onStoryAction
   * with 0 to open the story as usual.
   */
  const val onEvent = "onEvent"
  const val onCustomEvent = "onCustomEvent"
  const val onError = "onError"
  const val onStoriesLoaded = "onStoriesLoaded"
  const val onStoryViewed = "onStoryViewed"
  const val onStoryAction = "onStoryAction"
  const val onStoryPageChanged = "onStoryPageChanged"
  const val onStoryClosed = "onStoryClosed"
  const val onStoryShown = "onStoryShown"
}
