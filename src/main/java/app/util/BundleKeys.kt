/*
 * These key names are shared by preference reads, intent extras and bundle entries, so the writer
 * and the reader of each value agree on one string.
 */
package app.util

/**
 * The keys of the SDK's preferences, intents and bundles.
 */
internal object BundleKeys {
    fun accountId() = "account_id"
    fun apiKey() = "api_key"
    fun presentationState() = "presentation_state"

    const val extraParamsKey = "extra_params"
    const val tutorialKey = "tutorial"
    const val dynamicDataKey = "dynamic_data"
    const val trackingIdKey = "tracking_id"
    const val storyIndexKey = "story_index"
    const val widgetIdKey = "widget_id"

    const val EXTRAS = "extras"
    /**
     * Same string as widgetIdKey, so either name reads the same extra.
     */
    const val WIDGET_ID = widgetIdKey
    const val POSITION = "position"
    const val STORY_IDS = "story_ids"
    /**
     * Equal to what apiKey() returns, so both name the same entry.
     */
    const val API_KEY = "api_key"
    const val URL_PRESENTATION_BEHAVIOUR = "url_presentation_behaviour"
    const val PLAYBACK_BEHAVIOUR = "playback_behaviour"
    const val DEFAULT_SOUND_STATE = "default_sound_state"
    const val CAROUSEL_MARK = "carousel_mark"
    const val CONFIG = "config"
    const val THEME_CONFIGURATION = "theme_configuration"
    /**
     * The top and bottom safe insets that the player hands on to each story page.
     */
    const val SAFE_INSET_TOP = "safe_inset_top"
    const val SAFE_INSET_BOTTOM = "safe_inset_bottom"
    const val CUSTOM_INTEGRATIONS = "custom_integrations"
    const val ADS = "ads"
    const val CUSTOM_ADS = "custom_ads"
}
