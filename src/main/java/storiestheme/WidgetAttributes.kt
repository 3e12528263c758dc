/*
 * Reads the app's overrides for one widget from a view's styled XML attributes once, at
 * construction, and holds further overrides as mutable fields. The XML-backed fields are read only
 * when the TypedArray has a value at that index, so an absent attribute stays null instead of
 * becoming 0 or false. WidgetTheme checks several of these fields before falling back to the
 * server's styles. The fields not backed by XML start null, or empty for the integrations list.
 */
package storiestheme

import android.content.res.TypedArray
import android.view.View
import com.calbedex.android_sdk.R
import cytezo.CyteZoListener
import models.ChangeMode
import models.CustomIntegration
import models.DefaultStoryState
import models.GridBehaviour
import models.PlaybackOptions
import models.ScrollNavigation
import models.UrlPresentation

/**
 * What the app set on one widget, from its XML attributes and its setters; null is "not set",
 * and the theme then takes the server's styles.
 */
internal class WidgetAttributes(a: TypedArray) {
    /**
     * getDimensionPixelSize resolves the dimension to whole pixels for the current density, e.g.
     * 2dp at density 2.0 gives 4.
     */
    var widgetBorderWidth: Int? = a.dimen(R.styleable.StoriesView_czWidgetBorderWidth)
    var widgetBorderColor: Int? = a.color(R.styleable.StoriesView_czWidgetBorderColor)
    /**
     * The radius is read as whole pixels and only then widened to Float, so any fraction is
     * rounded away.
     */
    var widgetBorderRadius: Float? = a.dimen(R.styleable.StoriesView_czWidgetBorderRadius)?.toFloat()
    var widgetBackgroundColor: Int? = a.color(R.styleable.StoriesView_czWidgetBackgroundColor)
    var widgetHorizontalSpacing: Int? = a.dimen(R.styleable.StoriesView_czWidgetHorizontalSpacing)
    var widgetVerticalSpacing: Int? = a.dimen(R.styleable.StoriesView_czWidgetVerticalSpacing)
    var widgetTitleBorderWidth: Int? = a.dimen(R.styleable.StoriesView_czWidgetTitleBorderWidth)
    var widgetTitleBorderColor: Int? = a.color(R.styleable.StoriesView_czWidgetTitleBorderColor)
    var storyTitleHorizontalPadding: Int? = a.dimen(R.styleable.StoriesView_czStoryTitleHorizontalPadding)
    var storyImageBorderSize: Int? = a.dimen(R.styleable.StoriesView_czStoryImageBorderSize)
    var storyImageBorderColor: Int? = a.color(R.styleable.StoriesView_czStoryImageBorderColor)
    /**
     * The hasValue guard keeps an unset flag null, so the false fallback passed to getBoolean only
     * matters once a value is present.
     */
    var autoPlay: Boolean? =
        if (a.hasValue(R.styleable.StoriesView_czAutoPlay)) a.getBoolean(R.styleable.StoriesView_czAutoPlay, false) else null

    var progressBarView: View? = null
    var scrollNavigationOptions: ScrollNavigation? = null
    var gridCollectionViewBehavior: GridBehaviour? = null
    var playbackOptions: PlaybackOptions? = null
    var urlPresentationBehaviour: UrlPresentation? = null
    var playbackBehaviour: ChangeMode? = null
    var defaultSoundState: DefaultStoryState? = null
    var carouselMark: Boolean? = null
    /**
     * A val, so the list's reference is fixed; integrations are added to it in place.
     */
    val customIntegrations: MutableList<CustomIntegration> = ArrayList()
    var eventHandler: CyteZoListener? = null
}

/**
 * Null when the attribute is absent; otherwise the dimension in pixels.
 */
private fun TypedArray.dimen(index: Int) = if (hasValue(index)) getDimensionPixelSize(index, 0) else null

/**
 * Null when the attribute is absent; otherwise the resolved colour int.
 */
private fun TypedArray.color(index: Int) = if (hasValue(index)) getColor(index, 0) else null
