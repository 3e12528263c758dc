/*
 * Every property is a getter recomputed from the current settings, styles and attributes on each
 * read, so assigning new JSON to settings or styles changes all later reads without rebuilding the
 * theme. The private helpers treat a null JSON object or a missing key as the default, and px
 * converts the chosen dp value through ContextUtils.dpToPx. Only some properties consult the app's
 * attributes first; the rest come from the JSON or the default alone.
 */
package storiestheme

import android.graphics.Color
import android.view.View
import app.util.ContextUtils
import app.util.JsonUtils
import app.widget.FontSpec
import app.widget.StoriesAdapter
import models.ContentPlacement
import models.StoryOrigin
import models.StoryTapAction
import org.json.JSONObject

/**
 * The look of one widget. Each value comes from the app's [attributes] when set, else from the
 * server's [settings] and [styles] (dimensions in dp, colours as "#RRGGBB"), else a plain default.
 * Dimensions are pixels, except the sizes the view converts itself (title and indicator sizes).
 */
internal class WidgetTheme(val attributes: WidgetAttributes?) {
    var settings: JSONObject? = null
    var widget: StoriesAdapter? = null
    var styles: JSONObject? = null

    // settings
    val storiesLimit: Int? get() = settings?.takeUnless { it.isNull("storiesLimit") }?.optInt("storiesLimit")
    val markAsSeen get() = bool(settings, "markAsSeen", true)
    val topAdsEnabled get() = bool(settings, "topAdsEnabled", false)
    val isProgressBarVisible get() = bool(settings, "showProgressBar", true)
    val useAlternativeTransition get() = bool(settings, "alternativeTransition", false)

    // styles: the layout
    val layoutType get() = string(styles, "layoutType")?.let { StoryTapAction.valueOf(it.uppercase()) } ?: StoryTapAction.CAROUSEL
    val gridSpanCount get() = int(styles, "gridColumns", 3)
    val widgetTitle get() = string(styles, "widgetTitle")
    /**
     * Without an explicit showWidgetTitle, the title shows only when widgetTitle is a non-empty
     * string.
     */
    val isTitleVisible get() = bool(styles, "showWidgetTitle", !widgetTitle.isNullOrEmpty())
    val isStoryTitleVisible get() = bool(styles, "showStoryTitle", true)

    // styles: the stories
    val storyHeight get() = px("storyHeight", 80)
    /**
     * Falls back to the raw storyHeight dp before px converts once, so with storyHeight 100 and no
     * storyWidth both sides become dpToPx(100) and the story is square.
     */
    val storyWidth get() = px("storyWidth", int(styles, "storyHeight", 80))
    val adStoryHeight get() = px("adStoryHeight", 80)
    val seenStoryHeight get() = px("seenStoryHeight", 80)
    val storyPadding get() = px("storyPadding", 4)
    val storySpacing get() = px("storySpacing", 8)
    val adIndicatorSize get() = int(styles, "adIndicatorSize", 12)
    val growAdIndicatorSize get() = int(styles, "growAdIndicatorSize", 12)
    val adIndicatorOrigin get() = string(styles, "adIndicatorOrigin")?.let { StoryOrigin.valueOf(it.uppercase()) } ?: StoryOrigin.IN
    val titlePlacement get() = string(styles, "titlePlacement")?.let { ContentPlacement.valueOf(it.uppercase()) } ?: ContentPlacement.BELOW
    val storyTitleSize get() = int(styles, "storyTitleSize", 12)
    val storyTitleColor
        get() = color("storyTitleColor", if (titlePlacement == ContentPlacement.INLINE) Color.WHITE else Color.parseColor("#212121"))
    /**
     * An app override is already in pixels, so it bypasses px; only the server value or the
     * default is converted.
     */
    val storyTitleHorizontalPadding get() = attributes?.storyTitleHorizontalPadding ?: px("storyTitleHorizontalPadding", 4)
    val storyImageBorderSize get() = attributes?.storyImageBorderSize ?: px("storyImageBorderSize", 2)
    val storyImageBorderColor get() = attributes?.storyImageBorderColor ?: color("storyImageBorderColor", Color.parseColor("#1E88E5"))
    val seenColor get() = color("seenColor", Color.parseColor("#9E9E9E"))

    // styles: the widget
    val widgetVerticalSpacing get() = attributes?.widgetVerticalSpacing ?: px("widgetVerticalSpacing", 8)
    val widgetHorizontalSpacing get() = attributes?.widgetHorizontalSpacing ?: px("widgetHorizontalSpacing", 8)
    val widgetBorderWidth get() = attributes?.widgetBorderWidth ?: px("widgetBorderWidth", 0)
    val widgetBorderColor get() = attributes?.widgetBorderColor ?: color("widgetBorderColor", Color.parseColor("#E0E0E0"))
    /**
     * The attribute is already a Float; the server or default radius is converted to pixels first
     * and then widened.
     */
    val widgetBorderRadius get() = attributes?.widgetBorderRadius ?: px("widgetBorderRadius", 0).toFloat()
    val widgetBackgroundColor get() = attributes?.widgetBackgroundColor ?: color("widgetBackgroundColor", Color.WHITE)
    val widgetTitleSize get() = int(styles, "widgetTitleSize", 16)
    val widgetTitleColor get() = color("widgetTitleColor", Color.parseColor("#212121"))
    val widgetTitleFont get() = FontSpec.parse(styles?.optJSONObject("widgetTitleFont"))
    val widgetTitleAlignment
        get() = string(styles, "widgetTitleAlignment")?.let { TitleAlignment.valueOf(it.uppercase()) } ?: TitleAlignment.LEFT
    val widgetTitleBorderWidth get() = attributes?.widgetTitleBorderWidth ?: px("widgetTitleBorderWidth", 0)
    val widgetTitleBorderColor get() = attributes?.widgetTitleBorderColor ?: color("widgetTitleBorderColor", Color.parseColor("#E0E0E0"))
    val errorMessageColor get() = color("errorMessageColor", Color.parseColor("#B00020"))
    val errorMessageFont get() = FontSpec.parse(styles?.optJSONObject("errorMessageFont"))
    val progressBarView: View? get() = attributes?.progressBarView
    val progressBarColor get() = color("progressBarColor", Color.parseColor("#1E88E5"))

    /** The widget's size and radius in dp, from the styles' "appearance" object. */
    val appearance: WidgetProperties?
        get() = styles?.optJSONObject("appearance")?.let {
            // Each field is null on its own when its key is absent, unlike the other getters,
            // which substitute defaults; the values are not converted to pixels.
            WidgetProperties(optInt(it, "width"), optInt(it, "height"), optInt(it, "borderRadius"))
        }

    /**
     * isNull is true for both a missing key and a JSON null, so either gives null rather than
     * optInt's 0.
     */
    private fun optInt(json: JSONObject, name: String) = if (json.isNull(name)) null else json.optInt(name)

    private fun int(json: JSONObject?, name: String, default: Int) = json?.let { optInt(it, name) } ?: default

    /**
     * The dpToPx result is force-unwrapped, so a null from it throws a NullPointerException here.
     */
    private fun px(name: String, default: Int) = ContextUtils.dpToPx(int(styles, name, default))!!

    /**
     * A null json returns the default without calling JsonUtils.
     */
    private fun bool(json: JSONObject?, name: String, default: Boolean) =
        json?.let { JsonUtils.optBoolean(it, name, default) } ?: default

    private fun string(json: JSONObject?, name: String) = json?.let { JsonUtils.optString(it, name) }

    /**
     * Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException on any
     * other string; a missing key returns the default.
     */
    private fun color(name: String, default: Int) = string(styles, name)?.let { Color.parseColor(it) } ?: default
}
